package com.dortelio.imos_poc.data

import com.dortelio.imos_poc.data.net.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a repository API [block], keeping the server-reachability signal
 * honest: a call that completes proves the server is up; one that fails
 * with a network failure marks it unreachable.
 *
 * Having every repository method route through here means a new endpoint
 * inherits the signal instead of silently not contributing to it.
 *
 * Failures are normalised to [ApiException] so callers catch exactly one
 * type; cancellation is not a failure and passes through.
 */
internal suspend fun <T> call(block: suspend () -> T): T = withContext(Dispatchers.IO) {
    try {
        // Reachable is marked only after the block returns, so a block that throws never sets it.
        block().also { ImosRepository.connectivity.markServerReachable() }
    } catch (t: Throwable) {
        // A cancelled caller gets its cancellation back, and the reachability signal is left alone.
        if (t is CancellationException) throw t
        val ex = ApiException.from(t)
        // Other failures, such as error responses, leave the reachability signal unchanged.
        if (ex.isNetworkFailure) ImosRepository.connectivity.markServerUnreachable()
        throw ex
    }
}
