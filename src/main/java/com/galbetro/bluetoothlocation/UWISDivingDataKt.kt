/*
 * ByteBuffer helpers for frame fields that turn a seconds count into a Date and read fixed-length
 * text blocks.
 */
@file:JvmName("UWISDivingDataKt")

package com.galbetro.bluetoothlocation

import java.nio.ByteBuffer
import java.util.Date

/**
 * Adds 315964800 seconds before converting to milliseconds, so raw 0 gives Date(315964800000).
 */
fun ByteBuffer.getDate(position: Int) =
    Date((this.getInt(position).toLong() + 315_964_800) * 1000)

private const val MAX_ALIAS_LENGTH = 6
fun ByteBuffer.getName(position: Int): String {
    val nameArray = ByteArray(MAX_ALIAS_LENGTH)
    // Moves the buffer's position, which absolute reads ignore. The whole block is decoded with
    // the default charset and is not trimmed.
    this.position(position)
    this.get(nameArray)
    return String(nameArray)
}

private const val MAX_DESCRIPTION_LENGTH = 20
fun ByteBuffer.getDescription(position: Int): String {
    val descriptionArray = ByteArray(MAX_DESCRIPTION_LENGTH)
    this.position(position)
    this.get(descriptionArray)
    return String(descriptionArray)
}
