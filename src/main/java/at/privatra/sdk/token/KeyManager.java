/*
 * Each card method starts with records(), which reads the whole list from storage with the session
 * key. Methods that change cards edit that list in memory and write it back whole through
 * storage.setCards with the same key. setKey must come before any card access, or
 * BCTokenSDKLockedException is thrown, and clear undoes it. Each card's current transaction
 * barcode, counter and validity live only in memory. Lookups go by reference, except updateCard,
 * which matches token ids, and removeCard, which matches contract ids.
 */
package at.privatra.sdk.token;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The card store of the session: the card records kept encrypted under the session key, their
 * offline barcodes and the barcodes used while offline. Cards are named by their reference.
 */
class KeyManager {
    private final BCTokenSharedPreferencesManager storage;
    /**
     * The session key. It stays null while locked, and every method that goes through records()
     * then throws BCTokenSDKLockedException.
     */
    private byte[] key;
    /** The offline barcode each card shows while its online one is requested. */
    private final HashMap<String, String> transactionIds = new HashMap<>();
    /**
     * Per-card values set through setCounter and setValidity; they are kept only in memory until
     * clear.
     */
    private final HashMap<String, Long> counters = new HashMap<>();
    private final HashMap<String, Integer> validities = new HashMap<>();

    protected KeyManager(BCTokenSharedPreferencesManager storage) {
        this.storage = storage;
    }

    protected void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Drops the key and all in-memory per-card values; the stored records are not touched.
     */
    protected void clear() {
        key = null;
        transactionIds.clear();
        counters.clear();
        validities.clear();
    }

    /**
     * Reads the full card list with the current key, or throws while no key is set; callers that
     * change it write the whole list back.
     */
    private LinkedList<TokenRecord> records() throws BCTokenException {
        if (key == null) {
            throw new BCTokenSDKLockedException();
        }
        return storage.getCards(key);
    }

    /**
     * Linear search by reference; a null cardId matches nothing, and if references repeat, the
     * first record wins.
     */
    private TokenRecord record(LinkedList<TokenRecord> records, String cardId) {
        for (TokenRecord record : records) {
            if (cardId != null && cardId.equals(record.getReference())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Builds a new BCCard for each stored record, in stored order; an empty store gives an empty
     * list.
     */
    protected List<BCCard> getCards() throws BCTokenException {
        LinkedList<BCCard> cards = new LinkedList<>();
        for (TokenRecord record : records()) {
            cards.add(record.toCard());
        }
        return cards;
    }

    protected BCCard getCard(String cardId) throws BCTokenException {
        // Null when no record carries this reference.
        TokenRecord record = record(records(), cardId);
        return record == null ? null : record.toCard();
    }

    protected String getContractId(String cardId) throws BCTokenException {
        BCCard card = getCard(cardId);
        return card == null ? null : card.getContractId();
    }

    protected void setCards(LinkedList<TokenRecord> cards) throws BCTokenException {
        // Called only for its lock check; its result is discarded. A null list is stored as an
        // empty one, which removes all cards.
        records();
        storage.setCards(key, cards == null ? new LinkedList<>() : cards);
    }

    /** Merges a fresh record over the stored one of the same card, keeping its local barcodes. */
    protected void updateCard(TokenRecord card) throws BCTokenException {
        LinkedList<TokenRecord> records = records();
        TokenRecord stored = null;
        for (TokenRecord record : records) {
            // Matches by token id, not by reference. The loop does not stop, so with duplicates
            // the last match is merged, and a card whose token id is null never matches and is
            // appended.
            if (record.getTokenId() != null && record.getTokenId().equals(card.getTokenId())) {
                stored = record;
            }
        }
        if (stored != null) {
            stored.copyFrom(card);
        } else {
            records.add(card);
        }
        storage.setCards(key, records);
    }

    /**
     * Removes every record whose card has this contract id and then saves; contractId must not be
     * null, or the equals call throws NullPointerException.
     */
    protected void removeCard(String contractId) throws BCTokenException {
        LinkedList<TokenRecord> records = records();
        for (Iterator<TokenRecord> it = records.iterator(); it.hasNext(); ) {
            if (contractId.equals(it.next().toCard().getContractId())) {
                it.remove();
            }
        }
        storage.setCards(key, records);
    }

    /**
     * Takes the card's next offline barcode that is still valid as its current transaction; with
     * none left the card has no current transaction.
     */
    protected void prepareTransaction(String cardId) throws BCTokenException {
        // Clears the previous transaction first, so an unknown card or a used-up barcode list
        // leaves none.
        transactionIds.remove(cardId);
        LinkedList<TokenRecord> records = records();
        TokenRecord record = record(records, cardId);
        if (record == null || record.getOfflineBarcodes() == null) {
            return;
        }
        Date now = new Date();
        // Expired barcodes are removed as they are passed, and the one taken is removed too; a
        // barcode without validUntil counts as valid. Example: [expired A, valid B, valid C] makes
        // B current and leaves [C] stored.
        while (!record.getOfflineBarcodes().isEmpty()) {
            BarcodeToken barcode = record.getOfflineBarcodes().removeFirst();
            if (barcode.getValidUntil() == null || barcode.getValidUntil().after(now)) {
                transactionIds.put(cardId, barcode.getBarcode());
                break;
            }
        }
        // Saves even when no valid barcode was found, so the expired ones removed above stay
        // removed.
        storage.setCards(key, records);
    }

    /**
     * Read from memory only, so no key is needed; null when prepareTransaction found no valid
     * barcode or was not called.
     */
    protected String getTransactionId(String cardId) {
        return transactionIds.get(cardId);
    }

    /** The offline barcodes the card still holds, as a JSON array. */
    protected String getCustomerTerms(String cardId) throws BCTokenException {
        TokenRecord record = record(records(), cardId);
        // An unknown card or a missing list gives an empty JSON array.
        LinkedList<BarcodeToken> barcodes = record == null ? null : record.getOfflineBarcodes();
        return BCTokenJsonUtil.toJsonArray(barcodes == null ? new LinkedList<BarcodeToken>() : barcodes);
    }

    protected LinkedList<UsedToken> getTransactionReferences(String cardId) throws BCTokenException {
        TokenRecord record = record(records(), cardId);
        // An unknown card, or one with no used tokens, gives a new empty list.
        return record == null || record.getUsedTokens() == null ? new LinkedList<>() : record.getUsedTokens();
    }

    protected void clearTransactionReferences(String cardId) throws BCTokenException {
        LinkedList<TokenRecord> records = records();
        TokenRecord record = record(records, cardId);
        // Does nothing for an unknown card; otherwise it empties the used tokens and saves.
        if (record != null) {
            record.setUsedTokens(new LinkedList<>());
            storage.setCards(key, records);
        }
    }

    protected void addTransactionReference(String cardId, UsedToken reference) throws BCTokenException {
        LinkedList<TokenRecord> records = records();
        TokenRecord record = record(records, cardId);
        // Unlike the other lookups here, an unknown card throws BCTokenNoCardException.
        if (record == null) {
            throw new BCTokenNoCardException();
        }
        if (record.getUsedTokens() == null) {
            record.setUsedTokens(new LinkedList<>());
        }
        record.getUsedTokens().add(reference);
        storage.setCards(key, records);
    }

    protected void setCounter(String cardId, long counter) {
        // Kept in memory only; each call replaces the card's value, and clear removes it.
        counters.put(cardId, counter);
    }

    /** Seconds the card's current online barcode stays valid. */
    protected void setValidity(String cardId, int validity) {
        validities.put(cardId, validity);
    }
}
