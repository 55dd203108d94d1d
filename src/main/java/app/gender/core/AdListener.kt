package app.gender.core

/**
 * Base type of every ad listener; loaders take it and check for the concrete listener type.
 */
interface AdListener
