package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.CreateTagRequest
import com.dortelio.imos_poc.data.net.TagDto

/** Register a tag against a piece of equipment. Returns the server's row. */
suspend fun ImosRepository.createTag(equipmentId: String, uid: String, kind: String, label: String): TagDto =
    call { ImosRepository.api.createTag(equipmentId, CreateTagRequest(uid, kind, label)) }
