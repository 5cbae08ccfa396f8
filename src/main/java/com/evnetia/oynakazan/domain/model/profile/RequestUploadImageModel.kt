/*
 * Pairs an upload URL with an avatar HTTP path, both as plain strings.
 */
package com.evnetia.oynakazan.domain.model.profile

class RequestUploadImageModel (
    val uploadURL: String,
    val avatarHttpPath: String
)
