package document

import proto.Value
import proto.ValueTypeCase

object Values {
    /** The "__type__" of the map that stands above every other value. */
    @JvmField
    val MAX_VALUE_TYPE = Value(ValueTypeCase.STRING_VALUE, "__max__")

    private val VECTOR_VALUE_TYPE = Value(ValueTypeCase.STRING_VALUE, "__vector__")

    /** A vector is a map whose "__type__" field marks it as one. */
    @JvmStatic
    fun isVectorValue(value: Value): Boolean =
        value.getValueTypeCase() == ValueTypeCase.MAP_VALUE &&
            value.getMapValue().getFieldsMap()["__type__"] == VECTOR_VALUE_TYPE
}
