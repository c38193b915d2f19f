package app.ui

/**
 * The pharmacy as display text, one part per line: name, address lines, "city, state postal" and
 * phone, e.g. "Main Pharmacy\n1 Main St\nSpringfield, IL 62701\n(217) 555-0100". Null or blank
 * parts are left out.
 */
fun buildPharmacyText(
    name: String?,
    addressLine1: String?,
    addressLine2: String?,
    city: String?,
    state: String?,
    postalCode: String?,
    phone: String?,
): String {
    // State and postal code are joined by a space, and that pair follows the city after ", ". With
    // no city the line is just "IL 62701"; with none of the three it is empty and is dropped.
    val cityLine = listOfNotNull(
        city?.takeIf { it.isNotBlank() },
        listOfNotNull(state, postalCode).filter { it.isNotBlank() }.joinToString(" ").takeIf { it.isNotBlank() },
    ).joinToString(", ")
    // Blank parts are dropped first and the rest are trimmed, so a part of only spaces leaves no
    // empty line.
    return listOf(name, addressLine1, addressLine2, cityLine, phone)
        .filter { !it.isNullOrBlank() }
        .joinToString("\n") { it!!.trim() }
}
