/*
 * Builds a multi-line pharmacy block: the name, then the address lines, then "city, state zip",
 * then a localized Phone label with the number. Empty or null parts are skipped, but each fixed
 * line break in the final template is always present.
 */
@file:JvmName("PharmacyTextFormatter")

package app.ui

import app.ui2.localize

fun formatPharmacyAddress(
        name: String?,
        addressLine1: String?,
        addressLine2: String?,
        city: String?,
        state: String?,
        zip: String?,
        phone: String?,
): String {
    val addressLocation = StringBuilder()

    if (!addressLine1.isNullOrEmpty()) {
        addressLocation.append(addressLine1)
        addressLocation.append("\n")
    }

    if (!addressLine2.isNullOrEmpty()) {
        addressLocation.append(addressLine2)
        addressLocation.append("\n")
    }

    if (!city.isNullOrEmpty()) {
        addressLocation.append(city)
        addressLocation.append(",")
    }

    if (!state.isNullOrEmpty()) {
        addressLocation.append(" ")
        addressLocation.append(state)
    }

    if (!zip.isNullOrEmpty()) {
        // A 9-character zip is cut to its first five characters, so "123456789" becomes "12345".
        // Other lengths, such as "12345-6789", are kept as given.
        val zipVal = if (zip.length == 9) zip.substring(0, 5) else zip
        addressLocation.append(" ")
        addressLocation.append(zipVal)
    }

    // A null name still leaves an empty first line, and a null phone leaves the label alone.
    return "${name.orEmpty()}\n$addressLocation\n${"Phone".localize()} ${phone.orEmpty()}"
}
