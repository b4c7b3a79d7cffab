package expo.modules.nativedigest

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest

/**
 * Exposes SHA-256 to JavaScript; each call builds its own MessageDigest because instances keep
 * state between updates.
 */
class NativeDigestModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NativeDigest")

    // Returns the 32-byte SHA-256 digest of the given bytes.
    Function("sha256") { bytes: ByteArray ->
      MessageDigest.getInstance("SHA-256").digest(bytes)
    }
  }
}
