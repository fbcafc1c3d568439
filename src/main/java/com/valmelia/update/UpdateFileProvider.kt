/*
 * Declares an empty subclass of AndroidX FileProvider, inheriting all its behavior unchanged.
 */
package com.valmelia.update

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
