/*
 * Top level of an error response, holding the error object under the JSON key error, which may be
 * missing.
 */
package com.dortelio.imos_poc.data.net

import com.google.gson.annotations.SerializedName

data class ApiErrorEnvelope(@SerializedName("error") val error: ApiErrorBody?)
