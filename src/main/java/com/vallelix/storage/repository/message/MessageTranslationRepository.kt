/*
 * Keeps the map it is given, so removals show in the caller's map.
 */
package com.vallelix.storage.repository.message

/** The cached translations of messages, by message EID. */
class MessageTranslationRepository(
    private val translations: MutableMap<String, String> = mutableMapOf(),
) {

    fun remove(eid: String) {
        translations.remove(eid)
    }
}
