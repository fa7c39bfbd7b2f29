/*
 * Inner error object of an API error response; either field may be null.
 */
package com.dortelio.imos_poc.data.net

data class ApiErrorBody(val code: String?, val message: String?)
