package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.AttachTagRequest
import com.dortelio.imos_poc.data.net.ChargerDto

/** Attach the tag with [uid] to the charger; returns the updated charger. */
suspend fun ImosRepository.attachChargerTag(chargerId: String, uid: String): ChargerDto =
    call { ImosRepository.api.attachChargerTag(chargerId, AttachTagRequest(uid)) }
