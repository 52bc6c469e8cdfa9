package common

/** A part of the library that the app wires in. */
interface Component
