package com.dortelio.imos_poc.demo

import android.content.Context
import android.view.View
import com.dortelio.imos_poc.data.net.TagDto
import com.dortelio.imos_poc.nfc.NfcReader

/**
 * 실태그 전 시연용 태그 에뮬레이션.
 *
 * ENABLED=false 이면 아래 메서드 전부 비활성이다.
 */
object DemoTag {

    /** 에뮬레이션 사용 여부 — false 면 아래 메서드 전부 즉시 비활성. */
    const val ENABLED = false

    /** 에뮬레이션으로 고른 태그. 비활성이면 null. */
    fun pick(
        context: Context,
        kind: String,
        where: (TagDto) -> Boolean = { true },
    ): NfcReader.TagRead? = null

    /** 에뮬레이션 고지문(UI 배너용). 비활성이면 null. */
    fun notice(): String? = null

    /** 루트 뷰 탭을 가상 태그 스캔으로 연결한다. */
    fun armTap(root: View, action: () -> Unit) {
        // ENABLED is a compile-time false, so this returns at once and no click listener is ever
        // set.
        if (!ENABLED) return
        root.setOnClickListener { action() }
    }

    /** [armTap] 해제. */
    fun disarmTap(root: View) {
        // Same guard as armTap; passing null removes any listener armTap attached.
        if (!ENABLED) return
        root.setOnClickListener(null)
    }
}
