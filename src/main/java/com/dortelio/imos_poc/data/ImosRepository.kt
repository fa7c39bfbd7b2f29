/*
 * Gives the app one access point to the server API and the local stores, and decides when to fall
 * back to cached data. init has to run first, because it creates the session, master cache,
 * pending queue, connectivity and startup-history stores and passes the session to ApiClient. Most
 * methods send their API request through call. resolveTag and faq use cached master data when the
 * device is offline or when the request fails with a network-failure ApiException, and they
 * rethrow any other ApiException. Logout clears the session, master cache and startup history.
 */
package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.local.MasterCache
import com.dortelio.imos_poc.data.local.PendingQueue
import com.dortelio.imos_poc.data.local.SessionStore
import com.dortelio.imos_poc.data.local.StartupHistory
import com.dortelio.imos_poc.data.net.ApiClient
import com.dortelio.imos_poc.data.net.ApiException
import com.dortelio.imos_poc.data.net.AskRequest
import com.dortelio.imos_poc.data.net.AttachTagRequest
import com.dortelio.imos_poc.data.net.BootstrapDto
import com.dortelio.imos_poc.data.net.CompleteInspectionRequest
import com.dortelio.imos_poc.data.net.CompleteStartupRequest
import com.dortelio.imos_poc.data.net.CreateSiteUserRequest
import com.dortelio.imos_poc.data.net.CreateTagRequest
import com.dortelio.imos_poc.data.net.EquipmentDto
import com.dortelio.imos_poc.data.net.FaqDto
import com.dortelio.imos_poc.data.net.ImosApi
import com.dortelio.imos_poc.data.net.LogoutRequest
import com.dortelio.imos_poc.data.net.SaveItemRequest
import com.dortelio.imos_poc.data.net.StartInspectionRequest
import com.dortelio.imos_poc.data.net.StartSessionRequest
import com.dortelio.imos_poc.data.net.StepRequest
import com.dortelio.imos_poc.data.net.TagResolveRequest
import com.dortelio.imos_poc.data.net.TagDto
import com.dortelio.imos_poc.data.net.UserDto

import java.io.File

import com.dortelio.imos_poc.data.changePassword as changePasswordFull
import com.dortelio.imos_poc.data.login as loginFull
import com.dortelio.imos_poc.data.refreshMaster as refreshMasterFull

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 데이터 접근 단일 창구 — 여기서 오프라인 판단을 한다.
 * 읽기: 온라인 우선 → 실패/오프라인 시 캐시.
 */
object ImosRepository {

    /**
     * Each store is lateinit, so reading one before init throws
     * UninitializedPropertyAccessException, and only init can assign it.
     */
    lateinit var session: SessionStore
        private set
    lateinit var master: MasterCache
        private set
    lateinit var pending: PendingQueue
        private set
    lateinit var connectivity: Connectivity
        private set
    lateinit var startupHistory: StartupHistory
        private set

    fun init(context: android.content.Context) {
        // Later calls return here, so the stores and ApiClient are set up only once for the life
        // of the object.
        if (::session.isInitialized) return
        session = SessionStore(context)
        master = MasterCache(context)
        pending = PendingQueue(context)
        connectivity = Connectivity(context)
        startupHistory = StartupHistory(context)
        // ApiClient is set up last, after the session store it receives exists.
        ApiClient.init(session)
    }

    /**
     * The getter reads ApiClient.api on every access instead of keeping its own copy.
     */
    internal val api: ImosApi get() = ApiClient.api
    val currentUser: UserDto? get() = session.user()
    val permissions: List<String> get() = session.permissions()
    val isLoggedIn get() = session.isLoggedIn()

    /**
     * 로그인 상태에서 저장된 만료 시각이 지났고 네트워크도 없으면 true.
     */
    val offlineSessionExpired: Boolean
        get() {
            // An expiry of 0 or less means none was stored, so the result is false. For example,
            // with expiresAt 1000 and a current time of 2000, the result is true only while
            // offline, and false once the device is online again.
            val expiresAt = session.expiresAt()
            return isLoggedIn && expiresAt > 0 &&
                System.currentTimeMillis() > expiresAt && !connectivity.isOnline()
        }
    /**
     * Reads the permission list from the session on each call and checks whether the name is in
     * it.
     */
    fun can(permission: String) = permission in permissions

    // ── 세션 ─────────────────────────────────────────────────────────────
    /** true = 비밀번호 변경이 필요한 계정. */
    suspend fun login(loginId: String, password: String): Boolean = call { loginFull(loginId, password) }

    /**
     * Unlike login, this is not wrapped in call.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String) =
        changePasswordFull(currentPassword, newPassword)

    suspend fun logout() {
        // The refresh token is read before session.clear() runs, because clearing the session
        // would lose it.
        val refresh = session.refreshToken()
        // Any failure of the server-side logout is swallowed, so the local data below is cleared
        // even when offline.
        runCatching { withContext(Dispatchers.IO) { api.logout(LogoutRequest(refresh)) } }
        session.clear()
        master.clear()
        startupHistory.clear()
    }

    // ── 마스터 ───────────────────────────────────────────────────────────
    suspend fun refreshMaster(): BootstrapDto = call {
        // The cache is replaced only after bootstrap succeeds, so a failed call keeps the old
        // master data.
        refreshMasterFull()
    }

    /**
     * Both getters read from the master cache on each access, so they reflect the latest
     * successful refreshMaster.
     */
    val cachedEquipment get() = master.getEquipment()
    val cachedSites get() = master.getSites()

    // ── 스타트업 워크플로우 ──────────────────────────────────────────────
    suspend fun resolveTag(uid: String, expect: String?): Pair<TagDto, EquipmentDto?> {
        // When offline, the network is skipped and the tag is looked up only in the cached master
        // data.
        if (!connectivity.isOnline()) return resolveTagOffline(uid, expect)
        return try {
            val res = call { api.resolveTag(TagResolveRequest(uid, expect)) }
            res.tag to res.equipment
        } catch (e: ApiException) {
            // Only network failures fall back to the cache, and server rejections such as an
            // unknown tag reach the caller.
            if (!e.isNetworkFailure) throw e
            resolveTagOffline(uid, expect)
        }
    }

    /** 캐시된 마스터 데이터로 태그와 장비를 찾는다. */
    private fun resolveTagOffline(uid: String, expect: String?): Pair<TagDto, EquipmentDto?> {
        // A UID missing from the cache gives the same TAG_NOT_REGISTERED error code, with status
        // 404.
        val tag = master.tagByUid(uid)
            ?: throw ApiException("TAG_NOT_REGISTERED", "등록되지 않은 태그입니다.", 404)
        // A null expect skips the kind check. A tag whose kind differs from a non-null expect
        // fails with 409.
        if (expect != null && tag.kind != expect) {
            throw ApiException(
                "TAG_WRONG_KIND",
                "태그 순서가 올바르지 않습니다. 장비 → 충전기 순으로 태그해 주세요.",
                409,
            )
        }
        // The equipment is null when the tag's equipmentId is not in the cached equipment list.
        return tag to master.equipmentById(tag.equipmentId)
    }

    suspend fun startStartupSession(body: StartSessionRequest) = call {
        api.startSession(body)
    }

    suspend fun advanceStartup(sessionId: String, body: StepRequest) = call {
        api.advanceStep(sessionId, body)
    }

    suspend fun completeStartup(sessionId: String, body: CompleteStartupRequest) = call {
        api.completeSession(sessionId, body)
    }

    /**
     * Returns only the items of the response, up to 50 unless another limit is passed.
     */
    suspend fun startupLogs(limit: Int = 50) = call { api.startupLogs(limit).items }

    // ── 관리 ─────────────────────────────────────────────────────────────
    suspend fun adminEquipment() = call { api.adminEquipment().items }
    suspend fun createTag(equipmentId: String, uid: String, kind: String, label: String?) =
        call { api.createTag(equipmentId, CreateTagRequest(uid, kind, label)) }
    /**
     * 충전기 전체 목록.
     */
    suspend fun adminChargers(): List<com.dortelio.imos_poc.data.net.ChargerDto> =
        call { api.adminChargers().items }
    suspend fun attachChargerTag(chargerId: String, uid: String) =
        call { api.attachChargerTag(chargerId, AttachTagRequest(uid)) }
    /**
     * The API result is discarded, so callers only learn of failure through an exception.
     */
    suspend fun removeTag(equipmentId: String, uid: String) {
        call { api.removeTag(equipmentId, uid) }
    }

    // ── 점검 ─────────────────────────────────────────────────────────────
    suspend fun startInspection(body: StartInspectionRequest) = call {
        api.startInspection(body)
    }
    suspend fun saveInspectionItem(id: String, itemId: String, body: SaveItemRequest) = call {
        api.saveInspectionItem(id, itemId, body)
    }
    suspend fun completeInspection(id: String, body: CompleteInspectionRequest) = call {
        api.completeInspection(id, body)
    }

    suspend fun uploadPhoto(file: File) = call {
        // The photo is sent as a multipart part named "file" and always labelled image/jpeg,
        // whatever the file holds.
        val part = MultipartBody.Part.createFormData(
            "file", file.name, file.asRequestBody("image/jpeg".toMediaType()),
        )
        api.uploadPhoto(part)
    }

    // ── 사용자 ───────────────────────────────────────────────────────────
    suspend fun siteUsers(siteId: String? = null) = call { api.siteUsers(siteId).items }
    suspend fun createSiteUser(body: CreateSiteUserRequest) = call {
        api.createSiteUser(body)
    }
    suspend fun toggleSiteUser(id: String) = call { api.toggleSiteUser(id) }

    // ── FAQ ──────────────────────────────────────────────────────────────
    @Throws(ApiException::class)
    suspend fun faq(): List<FaqDto> = try {
        // Falls back to the cached FAQ list only on network failure.
        call { api.faq().items }
    } catch (e: ApiException) {
        if (!e.isNetworkFailure) throw e
        master.getFaq()
    }

    /**
     * Sends the query text to the API's ask endpoint through call.
     */
    suspend fun ask(query: String) = call { api.ask(AskRequest(query)) }
}
