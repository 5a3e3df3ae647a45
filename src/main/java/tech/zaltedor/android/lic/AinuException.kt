/*
 * Exception carrying only a message, thrown to stop license verification.
 */
package tech.zaltedor.android.lic

class AinuException(message: String) : Exception(message)
