package com.dortelio.imos_poc.nfc

/**
 * 동일 프로세스 내 HCE 이벤트 알림(간단한 로컬 옵저버).
 * 콜백은 HCE 서비스가 명령을 응답할 때 서비스 쪽에서 호출된다.
 */
object HceEvents {
    @Volatile
    var onCommandSent: ((command: String) -> Unit)? = null

    fun notifyCommandSent(command: String) {
        onCommandSent?.invoke(command)
    }
}
