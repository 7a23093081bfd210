/*
 * Declares an Error subclass that carries only a message.
 */
package core

class UnfinishedError(message: String) : Error(message)
