/*
 * Tests the chat bar and the chatbot sheet against BackendStub. A typed question opens the sheet
 * tagged "chatbot", its answer appears in the chat list with link, video and download entries, and
 * tapping a suggestion chip asks a question too. With the server stopped, the sheet still shows
 * its chips and answers with an offline message.
 */
package com.dortelio.imos_poc

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.dortelio.imos_poc.ui.ChatbotSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.BackendStub

class ChatbotTest : FieldJobsBase() {
    /** Types [question] into the global chat bar and sends it; the sheet once its chips are in. */
    private fun ask(question: String): View {
        type(R.id.chatInput, question)
        click(R.id.btnChatSend)
        val sheet = activity.supportFragmentManager.findFragmentByTag("chatbot") as ChatbotSheetFragment
        // The sheet counts as ready once its chip row holds four chips, and ask waits for that
        // before returning the sheet's view.
        waitUntil("chips") { (sheet.view?.findViewById<ViewGroup>(R.id.chipRow)?.childCount ?: 0) == 4 }
        return sheet.requireView()
    }

    @Test
    fun chatBarQuestionGetsFaqAnswerWithLinksAndChipsAskToo() {
        login("worker", "worker123")
        val sheet = ask("시동이 안 걸려요")
        val chat = sheet.findViewById<View>(R.id.chatList)
        waitUntil("answer") { texts(chat).contains("배터리 잔량과 비상정지 버튼을 확인한 뒤") }
        assertTrue(texts(chat).contains("시동이 안 걸려요\n배터리 잔량과 비상정지 버튼을 확인한 뒤 장비 태그부터 다시 진행해 주세요.\n🔗  시동 절차 안내\n▶  시동 절차 영상"))
        // The input is emptied once the question is sent.
        assertEquals("", text(R.id.chatInput))
        tapText("▶  시동 절차 영상", chat)
        // A video entry opens through an ACTION_VIEW intent carrying the entry's address.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://video.example/startup", opened.dataString)

        tapText("충전기가 맞지 않는다고 나와요", sheet.findViewById(R.id.chipRow))
        waitUntil("chip answer") { texts(chat).contains("⬇  모델별 충전기 표") }
        tapText("⬇  모델별 충전기 표", chat)
        // A download entry goes through DownloadManager: exactly one request with the file's
        // address, followed by a toast.
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        assertEquals("https://manual.example/chargers.pdf", shadowOf(dm.getRequest(0)).uri.toString())
        assertEquals("다운로드를 시작했습니다 — 상단 알림에서 확인하세요", toast())
    }

    @Test
    fun unreachableServerKeepsCachedChipsAndAnswersWithOfflineMessage() {
        login("worker", "worker123")
        // Only the server is stopped while the device network stays up, so the chips shown must
        // come from what was cached earlier.
        BackendStub.stop()
        val chat = ask("장비가 고장 났어요").findViewById<View>(R.id.chatList)
        waitUntil("offline answer") { texts(chat).contains("지금은 서버에 연결할 수 없어 답변을 가져오지 못했습니다.") }
        assertTrue(texts(chat).contains("장비가 고장 났어요\n지금은 서버에 연결할 수 없어"))
    }
}
