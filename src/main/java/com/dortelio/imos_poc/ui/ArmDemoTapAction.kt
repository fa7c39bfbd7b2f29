package com.dortelio.imos_poc.ui

import com.dortelio.imos_poc.core.StartupFlow
import com.dortelio.imos_poc.demo.DemoTag

/**
 * 시연용 탭 동작 — 현재 단계에 맞는 가상 태그를 골라 넘기거나, 키 전송 단계에서는
 * 명령 전송 완료를 처리한다.
 */
internal class ArmDemoTapAction(
    private val fragment: StartupTagFragment,
    private val ctx: android.content.Context,
    private val session: StartupFlow,
) : () -> Unit {
    override fun invoke() {
        when (fragment.stage) {
            // Picks a demo tag of type EQUIPMENT. A null pick only shows a toast.
            TagStage.EQUIPMENT -> fragment.useDemoTag(DemoTag.pick(ctx, StartupFlow.TAG_EQUIPMENT), "장비")
            // Charger candidates are filtered by the model of the equipment already tagged; the
            // model may be null.
            TagStage.CHARGER -> fragment.useDemoTag(
                DemoTag.pick(ctx, StartupFlow.TAG_CHARGER, { tag -> tag.accepts(session.equipment?.model) }),
                "충전기",
            )
            // Goes through the same keySent and expiry checks as a real HCE callback.
            TagStage.KEY_SEND -> fragment.onHceSent()
        }
    }
}
