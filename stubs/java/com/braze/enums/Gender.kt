// Stand-in for the marketing SDK's user gender enum (com.braze.enums.Gender).
package com.braze.enums

enum class Gender {
    MALE, FEMALE, OTHER, UNKNOWN, NOT_APPLICABLE, PREFER_NOT_TO_SAY
}
