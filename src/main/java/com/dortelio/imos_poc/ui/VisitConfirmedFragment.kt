/*
 * Fills a step-2-of-4 confirmation screen from the shared AppState, then hands off to the
 * checklist. Setup runs in a fixed order: header, progress bar and power-key sender first, then
 * the inspection check, then labels. The sender bound in onViewCreated is released in
 * onDestroyView.
 */
package com.dortelio.imos_poc.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.core.AppState
import com.dortelio.imos_poc.core.shell

/**
 * 점검 시작 전 장비·시리얼·사이트·점검자·태그 정보를 보여 주는 확인 화면.
 *
 * View 상태를 변수에 들지 않고, 화면 진입 시 [AppState] 에서 읽어 라벨로 채운다.
 * 진행 중인 점검이 없으면 홈으로 돌아간다.
 */
class VisitConfirmedFragment : Fragment() {

    /** 전원 키 전송기 (onViewCreated 에서 bind) */
    private val powerSender: StartupKeySender by lazy { StartupKeySender(this) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_visit_confirmed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 공통 상단바 — 2/4 단계
        shell(this).setHeader("점검 · 2/4", true)
        view.findViewById<StepProgressBar>(R.id.stepBar).setProgress(2, 4)
        // Binding happens before the inspection check, so the sender is bound even when the screen
        // leaves for home, and the dispose in onDestroyView matches that bind.
        powerSender.bind(view)

        val inspection = AppState.currentInspection ?: run {
            (requireActivity() as MainActivity).goHome()
            return
        }
        val equipment = inspection.equipment
        val user = AppState.currentUser

        view.findViewById<TextView>(R.id.infoEquipment).text = "장비:  ${equipment.name}"
        // A null serial shows as a dash.
        view.findViewById<TextView>(R.id.infoSerial).text = "시리얼:  ${equipment.serial ?: "-"}"
        view.findViewById<TextView>(R.id.infoSite).text = "사이트:  ${equipment.locationLabel()}"
        // With no current user this reads as a dash, a separator and an empty role.
        view.findViewById<TextView>(R.id.infoInspector).text =
            "점검자:  ${user?.name ?: "-"} · ${user?.roleLabel ?: ""}"
        view.findViewById<TextView>(R.id.infoTag).text = "태그:  ${inspection.tagUid}"

        view.findViewById<Button>(R.id.btnStartInspection).setOnClickListener {
            shell(this).navigateTo(ChecklistFragment())
        }
    }

    override fun onDestroyView() {
        // Release the sender before the base class tears down the view.
        powerSender.dispose()
        super.onDestroyView()
    }
}
