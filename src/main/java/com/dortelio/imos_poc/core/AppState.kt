package com.dortelio.imos_poc.core

import com.dortelio.imos_poc.data.ImosRepository
import com.dortelio.imos_poc.data.net.UserDto
import com.dortelio.imos_poc.model.ChatMessage

/** Shared state across fragments. */
object AppState {
    /** Logged-in user, owned by the repository. */
    val currentUser: UserDto? get() = ImosRepository.currentUser

    /** Active onboarding/recovery flow. */
    var startupFlow: StartupFlow? = null

    /** Current inspection state held in memory across fragments. */
    var currentInspection: InspectionDraft? = null

    /** Home chat greeting. */
    var chatGreeting: String? = null

    /** Home chat session messages. */
    val chatMessages: MutableList<ChatMessage> = mutableListOf()

    fun clearFlows() {
        startupFlow = null
        currentInspection = null
    }

    fun clearAll() {
        clearFlows()
        chatMessages.clear()
        chatGreeting = null
    }
}
