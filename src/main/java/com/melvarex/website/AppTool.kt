/*
 * Holds one tool entry parsed from the remote configuration.
 */
package com.melvarex.website

data class AppTool(
    val id: Long,
    val name: String,
    val type: String,
    val url: String,
    val icon: String
)
