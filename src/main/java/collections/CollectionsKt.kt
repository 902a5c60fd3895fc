/*
 * Copies a collection into an array the way java.util.Collection.toArray does, either into a plain
 * Object array or into a caller-supplied typed array. Both functions treat size only as a first
 * guess and keep filling until the iterator ends. They grow the array by half when it fills up
 * early and trim it when the iterator ends sooner than size said.
 */
package collections

/**
 * A single shared zero-length array is returned for empty input, so empty collections allocate
 * nothing.
 */
@JvmField
val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any?>(0)

// Copies the collection into a new Object[]; tolerates the collection growing or shrinking while it is iterated.
fun copyToArrayImpl(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        // A nonzero size with an empty iterator also returns EMPTY_ARRAY.
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any?>(size)
            var i = 0
            while (true) {
                val next = i + 1
                result[i] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) return result
                    // Grow by half; clamp to the largest array size the VM can allocate
                    var newSize = (next * 3 + 1) ushr 1
                    if (newSize <= next) {
                        newSize = Int.MAX_VALUE - 2
                        if (next >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // If fewer elements arrive than size reported, the array is trimmed, so a size
                    // of 5 with 3 elements gives length 3.
                    return result.copyOf(next)
                }
                i = next
            }
        }
    }
    return EMPTY_ARRAY
}

// Copies the collection into the given array if it fits, otherwise into a new array of the same component type.
@Suppress("UNCHECKED_CAST")
fun toTypedArrayImpl(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // A null at index 0 marks the end of the contents, as in the toArray(T[]) contract.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (iterator.hasNext()) {
        var result = if (size <= array.size) array
            else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        var i = 0
        while (true) {
            val next = i + 1
            result[i] = iterator.next()
            if (next >= result.size) {
                if (!iterator.hasNext()) return result
                // Grow by half; clamp to the largest array size the VM can allocate
                var newSize = (next * 3 + 1) ushr 1
                if (newSize <= next) {
                    newSize = Int.MAX_VALUE - 2
                    if (next >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                }
                result = result.copyOf(newSize)
            } else if (!iterator.hasNext()) {
                if (result === array) {
                    // When the caller's array is longer than the contents, a null follows the last
                    // element; for a length-5 array and 3 elements, array[3] is set to null.
                    array[next] = null
                    return array
                }
                return result.copyOf(next)
            }
            i = next
        }
    }
    if (array.isNotEmpty()) array[0] = null
    return array
}
