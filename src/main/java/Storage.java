/*
 * Wraps RMS access by store name, opening the store, doing one thing and closing it, so no handle
 * is held between calls. exists and create swallow every exception and answer through their result
 * or not at all. The record methods pass RecordStoreException to the caller but close the store in
 * finally even when the read or write throws.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Named RecordStores, each opened and closed around one call.
 */
public final class Storage {
   public static boolean exists(String name) {
      try {
         // Opening without createIfNecessary throws for an absent store, and that throw is how the
         // answer false is reached.
         RecordStore.openRecordStore(name, false).closeRecordStore();
         return true;
      } catch (Exception missing) {
         return false;
      }
   }

   public static void create(String name) {
      try {
         RecordStore.openRecordStore(name, true).closeRecordStore();
      } catch (Exception ignored) {
      }

   }

   public static void addRecord(String name, byte[] data) throws RecordStoreException {
      // Only addRecord may create the store; getRecord and setRecord open with false, so on a
      // missing store they throw instead.
      RecordStore store = RecordStore.openRecordStore(name, true);
      try {
         store.addRecord(data, 0, data.length);
      } finally {
         store.closeRecordStore();
      }

   }

   public static byte[] getRecord(String name, int id) throws RecordStoreException {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
         return store.getRecord(id);
      } finally {
         store.closeRecordStore();
      }
   }

   public static void setRecord(String name, int id, byte[] data) throws RecordStoreException {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
         store.setRecord(id, data, 0, data.length);
      } finally {
         store.closeRecordStore();
      }

   }
}
