/*
 * Holds the RSA public key, as Base64 modulus and exponent in the form UpdatePolicy.verify takes,
 * together with an identifier for that key.
 */
package com.valmelia.update

object UpdateTrust {
    const val KEY_ID = "7d1622161887250e"
    /**
     * Base64 of the modulus bytes, which verify decodes and reads as an unsigned number.
     */
    const val MODULUS = "uAWHPOORvhn2m3HsxyDLfpOCPJUlf4fAMW1BHWo6CqzD+n0/VMHNvQjtyxjslt8EgnKSlF00BZPCFIsli8GpxPD3CNEJCjlX9tuIhO4HreXzUU/XGCl7/GNWeew8OHwInn0t5R7J16uZT6hZEhPNismFz6WbnQoW83kdiVfFEFd7QqBI6fMEpRR5e+WTxBCpuFurO0gfdxQLfZgiWFIWPOi7JrqjXPSdYZyON2j9UWIEvdL+C9Ig3ltFLnNWuxbo64tKZsAN3J1GcDjGEme3pKjd/0cECKJxR/IKtMFascV9l/oNT6CPCgE0BxJNjhJyInOv9Pjc9wmNKyQEwCZjfYMnF5znCG9KoV49IkHMo/bvYCUHCU8UilKGxxwyIFZfyiwFqoQ+R0IP/klgREA4LD5if3WE0Njv0OdJq8oa6BP5AWsdnvy8vy1D88FV+UBn1rZ/vGpspBeOm7pBgYKcBWkqNUZaKQrc3PAXQXCjn7DZ2ZWRjr0btbgMjeFqIAZx"
    const val EXPONENT = "AQAB"
}
