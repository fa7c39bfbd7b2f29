// Stand-in for the backend: in-memory state from stubs/seed.json and the rules of every endpoint the app calls.
package stub

import com.dortelio.imos_poc.data.net.AdminEquipmentDto
import com.dortelio.imos_poc.data.net.AdminEquipmentListResponse
import com.dortelio.imos_poc.data.net.ApiErrorBody
import com.dortelio.imos_poc.data.net.AskResponse
import com.dortelio.imos_poc.data.net.BootstrapDto
import com.dortelio.imos_poc.data.net.ChargerDto
import com.dortelio.imos_poc.data.net.ChargerListResponse
import com.dortelio.imos_poc.data.net.ChecklistTemplateDto
import com.dortelio.imos_poc.data.net.ChecklistTemplateItemDto
import com.dortelio.imos_poc.data.net.CompleteStartupResponse
import com.dortelio.imos_poc.data.net.EquipmentDto
import com.dortelio.imos_poc.data.net.FaqDto
import com.dortelio.imos_poc.data.net.FaqLinkDto
import com.dortelio.imos_poc.data.net.FaqResponse
import com.dortelio.imos_poc.data.net.PhotoDto
import com.dortelio.imos_poc.data.net.PrecheckStageDto
import com.dortelio.imos_poc.data.net.ProgressDto
import com.dortelio.imos_poc.data.net.SessionDto
import com.dortelio.imos_poc.data.net.SiteDto
import com.dortelio.imos_poc.data.net.SiteUserListResponse
import com.dortelio.imos_poc.data.net.StartupLogDto
import com.dortelio.imos_poc.data.net.StartupLogListResponse
import com.dortelio.imos_poc.data.net.StartupSessionDto
import com.dortelio.imos_poc.data.net.StartupTimesDto
import com.dortelio.imos_poc.data.net.StepStateDto
import com.dortelio.imos_poc.data.net.SyncItemResult
import com.dortelio.imos_poc.data.net.SyncPushResponse
import com.dortelio.imos_poc.data.net.SyncResults
import com.dortelio.imos_poc.data.net.SyncSummary
import com.dortelio.imos_poc.data.net.TagDto
import com.dortelio.imos_poc.data.net.TagResolveResponse
import com.dortelio.imos_poc.data.net.UserDto
import java.io.File
import java.util.UUID

// ── seed / state model (all defaults, so Gson keeps them for missing keys; requests are read nullable) ──
class Times(val sessionValidMs: Long = 1_800_000, val restartValidMs: Long = 600_000, val precheckValidDays: Int = 1,
            val accessTokenTtlMs: Long = 900_000, val refreshTokenTtlMs: Long = 604_800_000)
class Role(val label: String = "", val permissions: List<String> = emptyList())
class User(var id: String = "", var loginId: String = "", var password: String = "", var name: String = "",
           var role: String = "", var siteId: String? = null, var phone: String? = null,
           var mustChangePassword: Boolean = false, var active: Boolean = true)
class Equip(val id: String = "", val siteId: String = "", val name: String = "", val model: String? = null,
            val serial: String? = null, val type: String? = null, val vendor: String? = null,
            val location: String? = null, val active: Boolean = true)
class Charger(val id: String = "", val siteId: String = "", val label: String? = null,
              val compatibleModels: List<String>? = null, val active: Boolean = true)
class Tag(var uid: String = "", var kind: String = "", var equipmentId: String? = null,
          var chargerId: String? = null, var label: String? = null)
class Faq(val id: String = "", val seq: Int = 0, val question: String = "", val answer: String = "",
          val keywords: List<String> = emptyList(), val links: List<FaqLinkDto> = emptyList())
class Log(var id: String = "", var clientLogId: String = "", var equipmentId: String = "", var userId: String = "",
          var action: String = "ON", var minutesAgo: Long = 0, var occurredAt: Long = 0,
          var location: String? = null, var source: String = "APP")
class Seed(
    val companyName: String? = null, val times: Times = Times(), val roles: Map<String, Role> = emptyMap(),
    val sites: List<SiteDto> = emptyList(), val users: MutableList<User> = mutableListOf(),
    val equipment: List<Equip> = emptyList(), val chargers: List<Charger> = emptyList(),
    val tags: MutableList<Tag> = mutableListOf(), val prechecks: Map<String, PrecheckStageDto> = emptyMap(),
    val checklistTemplate: ChecklistTemplateDto? = null,
    val equipmentChecklists: Map<String, List<ChecklistTemplateItemDto>> = emptyMap(),
    val greeting: String = "", val fallbackAnswer: String = "", val faq: List<Faq> = emptyList(),
    val startupLogs: MutableList<Log> = mutableListOf(),
)

class Token(val value: String, val userId: String, val expiresAt: Long, var revoked: String? = null)
class Session(val id: String, val clientSessionId: String?, val userId: String, val action: String,
              val equipmentId: String, val skipPrecheck: Boolean, val startedAt: Long, val expiresAt: Long) {
    val doneAt = LinkedHashMap<String, Long>()
    var log: Log? = null
}
class Photo(val id: String, val userId: String, val type: String, val bytes: ByteArray)

// request bodies, every field nullable so a missing key is a 400, not a crash
class LoginBody(val loginId: String? = null, val password: String? = null, val deviceId: String? = null)
class RefreshBody(val refreshToken: String? = null)
class PasswordBody(val currentPassword: String? = null, val newPassword: String? = null)
class ResolveBody(val uid: String? = null, val expect: String? = null)
class StartBody(val clientSessionId: String? = null, val action: String? = null, val tagUid: String? = null, val equipmentId: String? = null)
class StepBody(val step: String? = null, val tagUid: String? = null, val confirmedItemIds: List<String>? = null)
class CompleteBody(val clientLogId: String? = null, val occurredAt: Long? = null, val location: String? = null)
class PushItem(val seq: Int? = null, val name: String? = null, val status: String? = null, val note: String? = null,
               val required: Boolean? = null, val photoIds: List<String>? = null, val savedAt: Long? = null)
class PushInsp(val clientInspectionId: String? = null, val equipmentId: String? = null, val items: List<PushItem>? = null)
class PushLog(val clientLogId: String? = null, val equipmentId: String? = null, val action: String? = null,
              val occurredAt: Long? = null, val location: String? = null)
class PushBody(val startupLogs: List<PushLog>? = null, val inspections: List<PushInsp>? = null)
class NewUserBody(val name: String? = null, val loginId: String? = null, val password: String? = null, val role: String? = null, val siteId: String? = null)
class TagBody(val uid: String? = null, val kind: String? = null, val label: String? = null)
class AskBody(val query: String? = null)

private const val SITE_ALL = "site:all"
private val STEPS = listOf("EQUIPMENT_TAG", "EQUIPMENT_PRECHECK", "CHARGER_TAG", "CHARGER_PRECHECK", "KEY_SEND")
private val ITEM_STATUSES = setOf("UNCHECKED", "NORMAL", "MAINTENANCE", "REPLACE")

class Backend(private val dir: File) {
    val s: Seed = BackendStub.gson.fromJson(File(dir, "seed.json").readText(), Seed::class.java)
    val tokens = HashMap<String, Token>()
    val refreshTokens = HashMap<String, Token>()
    val sessions = HashMap<String, Session>()
    val photos = HashMap<String, Photo>()
    val inspections = HashMap<String, String>() // clientInspectionId -> server id
    private var seq = 0
    private var masterVersion = 1

    init {
        val now = now()
        s.startupLogs.forEach { it.id = nextId("log"); it.occurredAt = now - it.minutesAgo * 60_000 }
    }

    private fun now() = BackendStub.now()
    private fun nextId(prefix: String) = "$prefix-${++seq}"
    private fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

    fun route(r: Req): Res {
        val p = r.path
        if (p == listOf("app-update.json") && r.method == "GET") {
            val text = File(dir, "update/app-update.json").readText().replace("{{BASE}}", BackendStub.baseUrl)
            return Res(200, text.toByteArray())
        }
        if (p.size == 2 && p[0] == "update" && r.method == "GET") {
            val f = File(dir, "update/${p[1]}")
            if (!p[1].matches(Regex("[\\w-][\\w.-]*")) || !f.isFile) fail(404, "NOT_FOUND", "파일이 없습니다.")
            return Res(200, f.readBytes(), if (f.name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream")
        }
        if (p.size < 3 || p[0] != "api" || p[1] != "v1") fail(404, "NOT_FOUND", "없는 주소입니다.")
        val q = p.drop(2)
        fun m(method: String, pattern: String): Boolean {
            val ps = pattern.split('/')
            return r.method == method && ps.size == q.size && ps.indices.all { ps[it] == "*" || ps[it] == q[it] }
        }
        return when {
            m("POST", "auth/login") -> login(r.json(LoginBody::class.java))
            m("POST", "auth/refresh") -> refresh(r.json(RefreshBody::class.java))
            m("POST", "auth/logout") -> logout(r)
            m("POST", "auth/change-password") -> changePassword(auth(r), r.json(PasswordBody::class.java))
            m("GET", "sync/bootstrap") -> Res.json(bootstrap(auth(r)))
            m("POST", "sync/push") -> Res.json(push(auth(r), r.json(PushBody::class.java)))
            m("POST", "tags/resolve") -> auth(r).let { u ->
                val b = r.json(ResolveBody::class.java)
                val t = resolve(u, b.uid, b.expect)
                Res.json(TagResolveResponse(tagDto(t), t.equipmentId?.let { equipDto(equip(it)) }))
            }
            m("POST", "startup/sessions") -> Res.json(startSession(auth(r), r.json(StartBody::class.java)))
            m("POST", "startup/sessions/*/steps") -> Res.json(step(auth(r), q[2], r.json(StepBody::class.java)))
            m("POST", "startup/sessions/*/complete") -> Res.json(complete(auth(r), q[2], r.json(CompleteBody::class.java)))
            m("GET", "startup-logs") -> Res.json(startupLogs(auth(r), r.query))
            m("POST", "photos") -> Res.json(uploadPhoto(auth(r), r))
            m("GET", "site-users") -> siteUsers(auth(r), r.query["siteId"])
            m("POST", "site-users") -> Res.json(createUser(auth(r), r.json(NewUserBody::class.java)))
            m("POST", "site-users/*/toggle") -> Res.json(toggleUser(auth(r), q[1]))
            m("GET", "console/equipment") -> Res.json(AdminEquipmentListResponse(adminEquipment(need(auth(r), "equipment:manage"))))
            m("GET", "console/chargers") -> need(auth(r), "equipment:manage").let { u ->
                Res.json(ChargerListResponse(s.chargers.filter { it.siteId in siteIds(u) }.map(::chargerDto)))
            }
            m("POST", "console/equipment/*/tags") -> Res.json(createTag(need(auth(r), "equipment:manage"), q[2], r.json(TagBody::class.java)))
            m("POST", "console/chargers/*/tag") -> Res.json(attachChargerTag(need(auth(r), "equipment:manage"), q[2], r.json(TagBody::class.java)))
            m("GET", "assistant/faq") -> auth(r).let { u ->
                Res.json(FaqResponse(s.greeting.replace("{name}", u.name), s.faq.sortedBy { it.seq }.map(::faqDto)))
            }
            m("POST", "assistant/ask") -> { auth(r); Res.json(ask(r.json(AskBody::class.java).query)) }
            else -> fail(404, "NOT_FOUND", "없는 주소입니다.")
        }
    }

    // ── auth ──
    private fun perms(u: User) = s.roles[u.role]?.permissions ?: emptyList()
    private fun siteIds(u: User): Set<String> =
        if (SITE_ALL in perms(u)) s.sites.map { it.id }.toSet() else setOfNotNull(u.siteId)
    private fun need(u: User, perm: String): User =
        if (perm in perms(u)) u else fail(403, "FORBIDDEN", "이 작업을 할 권한이 없습니다.")

    private fun userDto(u: User): UserDto {
        val site = s.sites.firstOrNull { it.id == u.siteId }
        return UserDto(
            id = u.id, loginId = u.loginId, name = u.name, role = u.role, roleLabel = s.roles[u.role]?.label ?: u.role,
            siteId = u.siteId, siteName = site?.name,
            siteNames = if (SITE_ALL in perms(u)) s.sites.map { it.name } else null,
            companyName = site?.companyName ?: s.companyName, phone = u.phone, active = u.active,
        )
    }

    private fun issue(u: User): SessionDto {
        val now = now()
        val at = Token("at_" + UUID.randomUUID(), u.id, now + s.times.accessTokenTtlMs).also { tokens[it.value] = it }
        val rt = Token("rt_" + UUID.randomUUID(), u.id, now + s.times.refreshTokenTtlMs).also { refreshTokens[it.value] = it }
        return SessionDto(at.value, at.expiresAt, rt.value, rt.expiresAt, userDto(u), perms(u), u.mustChangePassword)
    }

    private fun revokeAll(userId: String, reason: String) {
        (tokens.values + refreshTokens.values).filter { it.userId == userId && it.revoked == null }.forEach { it.revoked = reason }
    }

    fun auth(r: Req): User {
        val value = r.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?: fail(401, "UNAUTHORIZED", "로그인이 필요합니다.")
        val t = tokens[value] ?: fail(401, "UNAUTHORIZED", "로그인 정보가 올바르지 않습니다. 다시 로그인해 주세요.")
        val u = s.users.first { it.id == t.userId }
        if (!u.active) fail(401, "ACCOUNT_DISABLED", "사용이 중지된 계정입니다. 관리자에게 문의해 주세요.")
        if (t.revoked != null) fail(401, "TOKEN_REVOKED", "로그인이 해제되었습니다. 다시 로그인해 주세요.")
        if (now() > t.expiresAt) fail(401, "TOKEN_EXPIRED", "로그인이 만료되었습니다.")
        return u
    }

    private fun login(b: LoginBody): Res {
        val loginId = b.loginId?.trim().orEmpty()
        if (loginId.isEmpty() || b.password.isNullOrEmpty()) fail(400, "VALIDATION_ERROR", "아이디와 비밀번호를 입력해 주세요.")
        val u = s.users.firstOrNull { it.loginId.equals(loginId, ignoreCase = true) }
        if (u == null || u.password != b.password) fail(401, "INVALID_CREDENTIALS", "아이디 또는 비밀번호가 올바르지 않습니다.")
        if (!u.active) fail(403, "ACCOUNT_DISABLED", "사용이 중지된 계정입니다. 관리자에게 문의해 주세요.")
        return Res.json(issue(u))
    }

    private fun refresh(b: RefreshBody): Res {
        val t = refreshTokens[b.refreshToken ?: ""] ?: fail(401, "INVALID_REFRESH_TOKEN", "다시 로그인해 주세요.")
        val u = s.users.first { it.id == t.userId }
        if (!u.active) fail(401, "ACCOUNT_DISABLED", "사용이 중지된 계정입니다. 관리자에게 문의해 주세요.")
        if (t.revoked != null || now() > t.expiresAt) fail(401, "INVALID_REFRESH_TOKEN", "로그인이 만료되었습니다. 다시 로그인해 주세요.")
        t.revoked = "ROTATED"
        return Res.json(issue(u))
    }

    private fun logout(r: Req): Res {
        val b = if (r.body.isEmpty()) RefreshBody() else r.json(RefreshBody::class.java)
        b.refreshToken?.let { refreshTokens[it]?.revoked = "LOGOUT" }
        r.header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens[it]?.revoked = "LOGOUT" }
        return Res(204)
    }

    private fun changePassword(u: User, b: PasswordBody): Res {
        val next = b.newPassword ?: ""
        if (b.currentPassword != u.password) fail(400, "INVALID_PASSWORD", "현재 비밀번호가 올바르지 않습니다.")
        if (next.length < 8) fail(400, "WEAK_PASSWORD", "비밀번호는 8자 이상이어야 합니다.")
        if (next == u.password) fail(400, "PASSWORD_UNCHANGED", "새 비밀번호는 지금 비밀번호와 달라야 합니다.")
        u.password = next
        u.mustChangePassword = false
        // Old tokens stay valid: the app may keep its current pair instead of the session answered here.
        return Res.json(issue(u))
    }

    // ── master ──
    private fun equip(id: String?) = s.equipment.firstOrNull { it.id == id } ?: fail(404, "EQUIPMENT_NOT_FOUND", "등록되지 않은 장비입니다.")
    private fun siteName(id: String?) = s.sites.firstOrNull { it.id == id }?.name
    private fun equipDto(e: Equip) =
        EquipmentDto(e.id, e.siteId, siteName(e.siteId), e.name, e.model, e.serial, e.type, e.vendor, e.location)
    private fun tagSite(t: Tag) = t.equipmentId?.let { equip(it).siteId } ?: s.chargers.first { it.id == t.chargerId }.siteId
    private fun tagDto(t: Tag) = TagDto(
        uid = t.uid, kind = t.kind, equipmentId = t.equipmentId, siteId = tagSite(t), label = t.label,
        compatibleModels = t.chargerId?.let { c -> s.chargers.first { it.id == c }.compatibleModels },
    )
    private fun chargerDto(c: Charger) = ChargerDto(c.id, c.siteId, siteName(c.siteId), c.label, c.compatibleModels,
        s.tags.firstOrNull { it.chargerId == c.id }?.uid, c.active)
    private fun faqDto(f: Faq) = FaqDto(f.id, f.seq, f.question, f.answer, f.links)

    private fun bootstrap(u: User): BootstrapDto {
        val sites = siteIds(u)
        val equipment = s.equipment.filter { it.siteId in sites && it.active }
        val t = s.times
        return BootstrapDto(
            serverTime = now(), masterVersion = masterVersion, user = userDto(u), permissions = perms(u),
            sites = s.sites.filter { it.id in sites }, equipment = equipment.map(::equipDto),
            tags = s.tags.filter { tagSite(it) in sites }.map(::tagDto), prechecks = s.prechecks,
            checklistTemplate = s.checklistTemplate,
            equipmentChecklists = s.equipmentChecklists.filterKeys { id -> equipment.any { it.id == id } },
            faq = s.faq.sortedBy { it.seq }.map(::faqDto),
            startup = StartupTimesDto(t.sessionValidMs, t.restartValidMs, t.precheckValidDays, null),
            startupValidMs = t.sessionValidMs,
        )
    }

    // ── tags ──
    private fun normalizeUid(uid: String?) = buildString {
        for (c in uid ?: "") if (c.isDigit() || c in 'a'..'f' || c in 'A'..'F') append(c)
    }.uppercase()

    private fun resolve(u: User, uid: String?, expect: String?): Tag {
        val norm = normalizeUid(uid)
        if (norm.isEmpty()) fail(400, "INVALID_UID", "태그 UID가 올바르지 않습니다.")
        val t = s.tags.firstOrNull { it.uid.equals(norm, ignoreCase = true) }
            ?: fail(404, "TAG_NOT_REGISTERED", "등록되지 않은 태그입니다. (UID $norm)")
        if (expect != null && !t.kind.equals(expect, ignoreCase = true)) fail(409, "TAG_WRONG_KIND",
            if (t.kind == "CHARGER") "충전기 태그입니다. 장비 태그를 먼저 대 주세요. 장비 → 충전기 순으로 태그해 주세요."
            else "장비 태그입니다. 충전기 태그를 대 주세요. 장비 → 충전기 순으로 태그해 주세요.")
        if (tagSite(t) !in siteIds(u)) fail(403, "TAG_OTHER_SITE", "다른 현장에 등록된 태그입니다.")
        return t
    }

    // ── startup sessions ──
    private fun session(u: User, id: String) =
        sessions[id]?.takeIf { it.userId == u.id } ?: fail(404, "SESSION_NOT_FOUND", "진행 중인 시동 절차를 찾을 수 없습니다.")

    private fun stepsOf(x: Session) =
        if (x.skipPrecheck) STEPS.filter { !it.endsWith("PRECHECK") } else STEPS

    private fun sessionDto(x: Session): StartupSessionDto {
        val now = now()
        val steps = stepsOf(x)
        val next = if (x.log != null) null else steps.getOrNull(steps.indexOfLast { it in x.doneAt } + 1)
        return StartupSessionDto(
            id = x.id, action = x.action,
            state = when { x.log != null -> "COMPLETED"; now > x.expiresAt -> "EXPIRED"; else -> "IN_PROGRESS" },
            skipPrecheck = x.skipPrecheck, equipmentId = x.equipmentId, equipment = equipDto(equip(x.equipmentId)),
            startedAt = x.startedAt, expiresAt = x.expiresAt, remainingMs = (x.expiresAt - now).coerceAtLeast(0),
            steps = steps.map { StepStateDto(it, it in x.doneAt, x.doneAt[it]) }, nextStep = next,
            progress = ProgressDto(steps.count { it in x.doneAt }, steps.size),
        )
    }

    private fun expiredMessage() = "유효시간(${s.times.sessionValidMs / 60_000}분)이 지났습니다. 처음부터 다시 진행해 주세요."

    private fun startSession(u: User, b: StartBody): StartupSessionDto {
        need(u, "startup:execute")
        val action = b.action?.takeIf { it == "ON" || it == "OFF" } ?: fail(400, "INVALID_ACTION", "동작은 ON 또는 OFF 여야 합니다.")
        val e = when {
            b.tagUid != null -> equip(resolve(u, b.tagUid, "EQUIPMENT").equipmentId)
            b.equipmentId != null -> equip(b.equipmentId).also {
                if (it.siteId !in siteIds(u)) fail(403, "TAG_OTHER_SITE", "다른 현장의 장비입니다.")
            }
            else -> fail(400, "VALIDATION_ERROR", "장비 태그가 필요합니다.")
        }
        val now = now()
        sessions.values.firstOrNull {
            it.userId == u.id && b.clientSessionId != null && it.clientSessionId == b.clientSessionId &&
                it.equipmentId == e.id && it.action == action && it.log == null && now <= it.expiresAt
        }?.let { return sessionDto(it) }
        val x = Session(nextId("ss"), b.clientSessionId, u.id, action, e.id, "startup:skip-precheck" in perms(u),
            now, now + s.times.sessionValidMs)
        x.doneAt["EQUIPMENT_TAG"] = now
        sessions[x.id] = x
        return sessionDto(x)
    }

    private fun wrongOrder(): Nothing =
        fail(409, "WRONG_STEP_ORDER", "태깅 순서가 올바르지 않습니다. 장비 → 충전기 → 시동 순서로 진행해 주세요.")

    private fun step(u: User, id: String, b: StepBody): StartupSessionDto {
        val x = session(u, id)
        val now = now()
        if (x.log != null) fail(409, "SESSION_CLOSED", "이미 완료된 시동 절차입니다.")
        if (now > x.expiresAt) fail(410, "SESSION_EXPIRED", expiredMessage())
        val step = b.step?.takeIf { it in STEPS } ?: fail(400, "INVALID_STEP", "알 수 없는 단계입니다: ${b.step}")
        val idx = STEPS.indexOf(step)
        if (STEPS.drop(idx + 1).any { it in x.doneAt }) wrongOrder()
        if (idx > STEPS.indexOf("CHARGER_TAG") && "CHARGER_TAG" !in x.doneAt) wrongOrder()
        val e = equip(x.equipmentId)
        when (step) {
            "EQUIPMENT_TAG" -> if (resolve(u, b.tagUid, "EQUIPMENT").equipmentId != e.id) wrongOrder()
            "CHARGER_TAG" -> {
                val t = resolve(u, b.tagUid, "CHARGER")
                val c = s.chargers.first { it.id == t.chargerId }
                if (c.siteId != e.siteId) fail(403, "TAG_OTHER_SITE", "장비와 다른 현장의 충전기입니다.")
                val models = c.compatibleModels.orEmpty()
                if (models.isNotEmpty() && models.none { it.equals(e.model, ignoreCase = true) }) fail(409, "CHARGER_INCOMPATIBLE",
                    "이 충전기는 ${e.model ?: "이 장비"} 를 충전할 수 없습니다. (충전 가능 모델: ${models.joinToString(", ")})")
            }
            "EQUIPMENT_PRECHECK", "CHARGER_PRECHECK" -> {
                val stage = step.removeSuffix("_PRECHECK")
                val items = (if (x.action == "OFF") s.prechecks["${stage}_OFF"] ?: s.prechecks[stage] else s.prechecks[stage])?.items.orEmpty()
                val missing = items.count { it.id !in b.confirmedItemIds.orEmpty() }
                if (missing > 0) fail(400, "PRECHECK_INCOMPLETE", "작업 전 점검 항목을 모두 확인해 주세요. (${missing}개 남음)")
            }
        }
        x.doneAt[step] = now
        return sessionDto(x)
    }

    private fun complete(u: User, id: String, b: CompleteBody): CompleteStartupResponse {
        val x = session(u, id)
        val key = b.clientLogId?.takeIf { it.isNotBlank() } ?: fail(400, "VALIDATION_ERROR", "clientLogId 가 필요합니다.")
        x.log?.let { if (it.clientLogId == key) return CompleteStartupResponse(logDto(it), sessionDto(x), true) }
        if (x.log != null) fail(409, "SESSION_CLOSED", "이미 완료된 시동 절차입니다.")
        if (now() > x.expiresAt) fail(410, "SESSION_EXPIRED", expiredMessage())
        if ("CHARGER_TAG" !in x.doneAt) wrongOrder()
        val existing = s.startupLogs.firstOrNull { it.clientLogId == key }
        val log = existing ?: Log(nextId("log"), key, x.equipmentId, u.id, x.action,
            occurredAt = b.occurredAt?.takeIf { it > 0 } ?: now(), location = b.location, source = "APP").also { s.startupLogs += it }
        x.doneAt["KEY_SEND"] = now()
        x.log = log
        return CompleteStartupResponse(logDto(log), sessionDto(x), existing != null)
    }

    // ── startup-log history ──
    private fun logDto(l: Log) = StartupLogDto(l.id, l.equipmentId, s.equipment.firstOrNull { it.id == l.equipmentId }?.name,
        s.users.firstOrNull { it.id == l.userId }?.name, l.action, l.occurredAt, l.location, l.source)

    private fun startupLogs(u: User, q: Map<String, String>): StartupLogListResponse {
        val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val before = q["before"]?.toLongOrNull()
        val sites = siteIds(u)
        val all = s.startupLogs.filter { l ->
            (if ("worklog:read" in perms(u)) s.equipment.firstOrNull { it.id == l.equipmentId }?.siteId in sites else l.userId == u.id) &&
                (before == null || l.occurredAt < before)
        }.sortedByDescending { it.occurredAt }
        val page = all.take(limit)
        return StartupLogListResponse(page.map(::logDto), if (all.size > limit) page.last().occurredAt else null)
    }

    // ── sync push ──
    private fun push(u: User, b: PushBody): SyncPushResponse {
        val logResults = b.startupLogs.orEmpty().map { f ->
            val key = f.clientLogId
            fun rejected(code: String, msg: String) = SyncItemResult("rejected", null, key, null, ApiErrorBody(code, msg))
            val old = s.startupLogs.firstOrNull { it.clientLogId == key }
            val e = s.equipment.firstOrNull { it.id == f.equipmentId }
            when {
                key.isNullOrBlank() -> rejected("VALIDATION_ERROR", "clientLogId 가 없습니다.")
                old != null -> SyncItemResult("duplicate", old.id, key, null, null)
                "startup:execute" !in perms(u) -> rejected("FORBIDDEN", "시동 기록 권한이 없습니다.")
                e == null -> rejected("EQUIPMENT_NOT_FOUND", "등록되지 않은 장비입니다.")
                e.siteId !in siteIds(u) -> rejected("SITE_FORBIDDEN", "다른 현장의 장비입니다.")
                f.action != "ON" && f.action != "OFF" -> rejected("INVALID_ACTION", "동작은 ON 또는 OFF 여야 합니다.")
                (f.occurredAt ?: 0) <= 0 || f.occurredAt!! > now() + 600_000 -> rejected("INVALID_TIME", "발생 시각이 올바르지 않습니다.")
                else -> {
                    val log = Log(nextId("log"), key, e.id, u.id, f.action, occurredAt = f.occurredAt, location = f.location, source = "SYNC")
                    s.startupLogs += log
                    SyncItemResult("accepted", log.id, key, null, null)
                }
            }
        }
        val inspResults = b.inspections.orEmpty().map { insp ->
            val key = insp.clientInspectionId
            fun rejected(code: String, msg: String) = SyncItemResult("rejected", null, null, key, ApiErrorBody(code, msg))
            val e = s.equipment.firstOrNull { it.id == insp.equipmentId }
            val items = insp.items.orEmpty()
            when {
                key.isNullOrBlank() -> rejected("VALIDATION_ERROR", "clientInspectionId 가 없습니다.")
                inspections[key] != null -> SyncItemResult("duplicate", inspections[key], null, key, null)
                "inspection:execute" !in perms(u) -> rejected("FORBIDDEN", "점검 권한이 없습니다.")
                e == null -> rejected("EQUIPMENT_NOT_FOUND", "등록되지 않은 장비입니다.")
                e.siteId !in siteIds(u) -> rejected("SITE_FORBIDDEN", "다른 현장의 장비입니다.")
                items.isEmpty() -> rejected("VALIDATION_ERROR", "점검 항목이 없습니다.")
                items.any { it.status !in ITEM_STATUSES } -> rejected("INVALID_STATUS", "점검 결과 값이 올바르지 않습니다.")
                items.any { (it.status == "MAINTENANCE" || it.status == "REPLACE") && it.note.isNullOrBlank() } ->
                    rejected("NOTE_REQUIRED", "정비필요/부품교체 항목은 사유를 적어야 합니다.")
                items.any { it.photoIds.orEmpty().any { id -> id !in photos } } -> rejected("PHOTO_NOT_FOUND", "올라오지 않은 사진이 있습니다.")
                else -> SyncItemResult("accepted", nextId("insp").also { inspections[key] = it }, null, key, null)
            }
        }
        val all = logResults + inspResults
        return SyncPushResponse(now(),
            SyncSummary(all.count { it.status == "accepted" }, all.count { it.status == "duplicate" }, all.count { it.status == "rejected" }),
            SyncResults(logResults, inspResults))
    }

    // ── photos (multipart, part "file") ──
    private fun uploadPhoto(u: User, r: Req): PhotoDto {
        need(u, "inspection:execute")
        val boundary = r.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: fail(400, "INVALID_MULTIPART", "multipart 요청이 아닙니다.")
        val text = String(r.body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { Regex("name=\"file\"").containsMatchIn(it.substringBefore("\r\n\r\n")) }
            ?: fail(400, "INVALID_MULTIPART", "file 파트가 없습니다.")
        val head = part.substringBefore("\r\n\r\n")
        val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val type = Regex("(?im)^content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
        if (data.isEmpty()) fail(400, "EMPTY_FILE", "빈 파일입니다.")
        if (data.size > 10 * 1024 * 1024) fail(413, "FILE_TOO_LARGE", "사진은 10MB 까지 올릴 수 있습니다.")
        if (!type.startsWith("image/")) fail(415, "UNSUPPORTED_MEDIA_TYPE", "사진 파일만 올릴 수 있습니다.")
        val ph = Photo(nextId("photo"), u.id, type, data)
        photos[ph.id] = ph
        return PhotoDto(ph.id, "${BackendStub.baseUrl}api/v1/photos/${ph.id}")
    }

    // ── site users ──
    private fun manageableSite(u: User, siteId: String?): String {
        val id = siteId ?: u.siteId ?: fail(400, "VALIDATION_ERROR", "현장을 골라 주세요.")
        if (s.sites.none { it.id == id }) fail(404, "SITE_NOT_FOUND", "없는 현장입니다.")
        if (id !in siteIds(u)) fail(403, "FORBIDDEN", "다른 현장의 사용자는 관리할 수 없습니다.")
        return id
    }

    private fun siteUsers(u: User, siteId: String?): Res {
        val id = manageableSite(need(u, "users:manage"), siteId)
        return Res.json(SiteUserListResponse(id, s.users.filter { it.siteId == id }.map(::userDto)))
    }

    private fun createUser(u: User, b: NewUserBody): UserDto {
        val site = manageableSite(need(u, "users:manage"), b.siteId)
        val loginId = b.loginId?.trim().orEmpty()
        if (b.name.isNullOrBlank() || loginId.isEmpty()) fail(400, "VALIDATION_ERROR", "이름과 로그인 아이디를 입력해 주세요.")
        if (!loginId.matches(Regex("[A-Za-z0-9._-]{3,30}"))) fail(400, "INVALID_LOGIN_ID", "로그인 아이디는 영문·숫자 3~30자로 정해 주세요.")
        if ((b.password ?: "").length < 8) fail(400, "WEAK_PASSWORD", "임시 비밀번호는 8자 이상이어야 합니다.")
        val role = b.role?.takeIf { it == "FIELD_MANAGER" || it == "FIELD_USER" } ?: fail(400, "INVALID_ROLE", "등록할 수 없는 역할입니다.")
        if (s.users.any { it.loginId.equals(loginId, ignoreCase = true) }) fail(409, "LOGIN_ID_TAKEN", "이미 쓰고 있는 로그인 아이디입니다.")
        val nu = User(nextId("U"), loginId, b.password!!, b.name.trim(), role, site, mustChangePassword = true)
        s.users += nu
        return userDto(nu)
    }

    private fun toggleUser(u: User, id: String): UserDto {
        need(u, "users:manage")
        val t = s.users.firstOrNull { it.id == id } ?: fail(404, "USER_NOT_FOUND", "없는 사용자입니다.")
        manageableSite(u, t.siteId ?: fail(403, "FORBIDDEN", "본사 계정은 현장에서 관리할 수 없습니다."))
        if (t.id == u.id) fail(409, "CANNOT_TOGGLE_SELF", "자기 계정은 회수할 수 없습니다.")
        t.active = !t.active
        if (!t.active) revokeAll(t.id, "ACCOUNT_DISABLED")
        return userDto(t)
    }

    // ── console: equipment tags, charger tags ──
    private fun adminEquipment(u: User) = s.equipment.filter { it.siteId in siteIds(u) }.map { e ->
        AdminEquipmentDto(e.id, e.siteId, siteName(e.siteId), e.name, e.model, e.serial, e.location, e.active,
            s.tags.filter { it.equipmentId == e.id }.map(::tagDto))
    }

    private fun newUid(uid: String?): String {
        val norm = normalizeUid(uid)
        if (norm.length < 4) fail(400, "INVALID_UID", "태그 UID가 올바르지 않습니다.")
        if (s.tags.any { it.uid.equals(norm, ignoreCase = true) }) fail(409, "TAG_ALREADY_REGISTERED", "이미 등록된 태그입니다. (UID $norm)")
        return norm
    }

    private fun createTag(u: User, equipmentId: String, b: TagBody): TagDto {
        val e = equip(equipmentId)
        if (e.siteId !in siteIds(u)) fail(403, "FORBIDDEN", "다른 현장의 장비입니다.")
        if (!b.kind.equals("EQUIPMENT", ignoreCase = true)) fail(400, "INVALID_KIND", "장비에는 장비 태그만 등록할 수 있습니다.")
        val uid = newUid(b.uid)
        if (s.tags.any { it.equipmentId == e.id }) fail(409, "EQUIPMENT_ALREADY_TAGGED", "이미 태그가 등록된 장비입니다.")
        val t = Tag(uid, "EQUIPMENT", e.id, null, b.label?.takeIf { it.isNotBlank() } ?: e.name)
        s.tags += t
        masterVersion++
        return tagDto(t)
    }

    private fun attachChargerTag(u: User, chargerId: String, b: TagBody): ChargerDto {
        val c = s.chargers.firstOrNull { it.id == chargerId } ?: fail(404, "CHARGER_NOT_FOUND", "없는 충전기입니다.")
        if (c.siteId !in siteIds(u)) fail(403, "FORBIDDEN", "다른 현장의 충전기입니다.")
        val uid = newUid(b.uid)
        if (s.tags.any { it.chargerId == c.id }) fail(409, "CHARGER_ALREADY_TAGGED", "이미 태그가 등록된 충전기입니다.")
        s.tags += Tag(uid, "CHARGER", null, c.id, c.label)
        masterVersion++
        return chargerDto(c)
    }

    // ── assistant: answer by word overlap with the FAQ question and keywords ──
    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }

    private fun ask(query: String?): AskResponse {
        val qw = words(query ?: "")
        if (query.isNullOrBlank()) fail(400, "EMPTY_QUERY", "질문을 입력해 주세요.")
        fun hit(a: String, b: String) = a == b || a.startsWith(b) || b.startsWith(a)
        // a keyword hit weighs 2, a hit on a word of the question 1; ties go to the lower seq
        val best = s.faq.sortedBy { it.seq }.map { f ->
            val kw = f.keywords.map { it.lowercase() }
            val fw = words(f.question)
            f to qw.sumOf { w -> if (kw.any { hit(w, it) }) 2 else if (fw.any { hit(w, it) }) 1 else 0 }
        }.maxByOrNull { it.second }?.takeIf { it.second > 0 }?.first
        return if (best != null) AskResponse(true, best.answer, best.links, best.id, best.question, "FAQ")
        else AskResponse(false, s.fallbackAnswer, emptyList(), null, null, "FALLBACK")
    }
}
