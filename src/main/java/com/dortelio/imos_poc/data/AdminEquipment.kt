package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.AdminEquipmentDto

/** Equipment registry listing. Routed through [call] so that a failed
 *  request updates the server-reachability signal. */
suspend fun ImosRepository.adminEquipment(): List<AdminEquipmentDto> =
    call { ImosRepository.api.adminEquipment().items }
