package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.AskRequest
import com.dortelio.imos_poc.data.net.AskResponse

/** Sends a free-text query to the server's ask endpoint. */
suspend fun ImosRepository.ask(query: String): AskResponse =
    call { ImosRepository.api.ask(AskRequest(query)) }
