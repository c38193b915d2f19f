package app.settings

/** Stores a collection of settings entries. */
class Settings() {

  // Bitset of IDs which are set.
  private var flags = 0

  // Storage for all possible values. Ids are only valid from [0..9]. Values are invalid unless the
  // set-bit is set in 'flags'.
  private val values = IntArray(10)

  /**
   * Copies only the ids set in other; ids set here but not there keep their values, so this is an
   * overlay, not a replacement.
   */
  fun mergeFrom(other: Settings) {
    for (id in 0..10 - 1) {
      if (other.isSet(id)) {
        setValue(id, other.getValue(id))
      }
    }
  }

  /** Sets the [id] to [value]. Ids outside the valid range are ignored. */
  fun setValue(id: Int, value: Int): Settings = apply {
    // Out-of-range ids are dropped silently so the shift below stays within the ten flag bits.
    if (id < 0 || id >= values.size) return@apply
    flags = flags or (1 shl id)
    values[id] = value
  }

  /**
   * Returns the value of the setting [id].
   */
  fun getValue(id: Int): Int {
    // Does not check flags; an unset id returns whatever is stored, initially 0, and an id outside
    // 0..9 throws.
    return values[id]
  }

  /**
   * Gets the second value (0x2).
   *
   * Default: 0xffffffff
   */
  val secondValue: Int
    get() {
      return if (flags and 0x2 != 0) values[1] else -1
    }

  /**
   * Gets the eighth value (0x80).
   *
   * Default: 0x0000ffff
   */
  val eighthValue: Int
    get() {
      return if (flags and 0x80 != 0) values[7] else 0x0000FFFF
    }

  /**
   * Gets the fifth value (0x10).
   *
   * Default: 0x7fffffff
   */
  val fifthValue: Int
    get() {
      return if (flags and 0x10 != 0) values[4] else 0x7FFFFFFF
    }

  /**
   * Gets the sixth value (0x20), or [defaultValue] if it is not set.
   */
  fun sixthValueOr(defaultValue: Int): Int {
    return if (flags and 0x20 != 0) values[5] else defaultValue
  }

  /** Returns whether the setting with [id] is set. */
  fun isSet(id: Int): Boolean =
      (flags and (1 shl id)) != 0

  /**
   * Number of set ids, e.g. flags 0b1010 gives 2.
   */
  fun count(): Int = java.lang.Integer.bitCount(flags)

  companion object
}
