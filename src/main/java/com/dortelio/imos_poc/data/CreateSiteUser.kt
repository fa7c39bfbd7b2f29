package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.CreateSiteUserRequest
import com.dortelio.imos_poc.data.net.UserDto

/** Site-scoped user creation; returns the created user. */
suspend fun ImosRepository.createSiteUser(body: CreateSiteUserRequest): UserDto =
    call { ImosRepository.api.createSiteUser(body) }
