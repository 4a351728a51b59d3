package app.collections

import java.io.NotSerializableException
import java.io.Serializable

/** A mutable set whose elements are the keys of a [MapBuilder]. */
internal class MapBackedSet(
  private val backing: MapBuilder<Any?, Any?>,
) : AbstractMutableSet<Any?>(), Serializable {
  constructor() : this(MapBuilder())

  override val size
    get() = backing.entryCount

  /**
   * True only when addKey returns a non-negative result.
   */
  override fun add(element: Any?) = backing.addKey(element) >= 0

  /**
   * Check before delegating: super.addAll may skip add when every element is present or the
   * collection is empty, so a read-only set would not fail.
   */
  override fun addAll(elements: Collection<Any?>): Boolean {
    backing.checkIsMutable()
    return super.addAll(elements)
  }

  override fun clear() = backing.clear()

  override fun contains(element: Any?) = backing.containsKey(element)

  override fun isEmpty() = backing.isEmpty()

  override fun iterator() = MapBuilderIterator(backing, 1)

  override fun remove(element: Any?): Boolean {
    // Checked before the lookup so that removing an absent element from a read-only set still
    // fails.
    backing.checkIsMutable()
    val i = backing.findKey(element)
    if (i < 0) return false

    backing.removeEntryAt(i)
    return true
  }

  override fun removeAll(elements: Collection<Any?>): Boolean {
    backing.checkIsMutable()
    return super.removeAll(elements)
  }

  override fun retainAll(elements: Collection<Any?>): Boolean {
    backing.checkIsMutable()
    return super.retainAll(elements)
  }

  private fun writeReplace(): Any {
    // Only a read-only set is serialized, and a proxy is written in its place.
    if (!backing.isReadOnly) throw NotSerializableException("The set cannot be serialized while it is being built.")
    return SetSerializationProxy(this, 1)
  }

  internal companion object {
    val EMPTY = MapBackedSet(MapBuilder.EMPTY)
  }
}
