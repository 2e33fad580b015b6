package com.draritia.pppbase

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.draritia.PPPThurstonCountyMedicOne.R
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Task

/**
 * An interface to Android secure shared preferences
 */
class SecureStorage {
    companion object {

        /**
         * Open the Android secure (EncryptedSharedPreferences) storage preferences file.
         * If opening fails, the file is deleted and opened once more; returns null if that fails too.
         */
        private fun openPreferences(showError: Boolean): SharedPreferences? {
            try {
                val masterKey = MasterKey.Builder(Util.getContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val sharedPreferences = EncryptedSharedPreferences.create(
                    Util.getContext(),
                    "encrypted_shared_preferences",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                if(showError) {
                    // The preferences file had to be recreated; let the user know.
                    Util.showAlert(R.string.sharedPreferencesErrorSubject, R.string.sharedPreferencesError, null, false, false, false, false)
                }
                return sharedPreferences
            } catch (e: Exception) {
                if (!showError) {
                    // The preferences file has been corrupted somehow.  Nuke it and try to start again
                    Util.getContext().deleteSharedPreferences("encrypted_shared_preferences")
                    // The retry passes true, so it never recurses again. If the retry also throws,
                    // the error is shown and null is returned.
                    return openPreferences(true)
                }
                Util.showError(Util.getString(R.string.sharedPreferencesErrorRetryFailed, e.localizedMessage))
            }
            return null
        }

        /**
         * Migrate the contents of one of our secure storage files to the current version of secure storage.
         *
         * @param oldFileName The name of the old secure storage file
         */
        fun migrate(oldFileName: String): Boolean {
            try {
                val masterKey = MasterKey.Builder(Util.getContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val sharedPreferences = EncryptedSharedPreferences.create(
                    Util.getContext(),
                    oldFileName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                val all = sharedPreferences.all
                var key: String
                var value: String
                for (entry in all) {
                    key = entry.key
                    // Any non-String value throws here and migrate returns false. Entries written
                    // before that point stay in the new file.
                    value = entry.value as String
                    // Each write reopens the current preferences file.
                    write(key, value)
                }
                return true
            } catch (e: Exception) {
                return false
            }
        }

        fun remove(key: String): Boolean {
            // Every read, write and remove reopens the file. A failed open deletes it, so any of
            // these calls can wipe all stored values.
            val sharedPreferences = openPreferences(false)
            if(sharedPreferences != null ) {
                // apply() commits in memory and writes to disk in the background, so true doesn't
                // mean the value has reached disk.
                sharedPreferences.edit().remove(key).apply()
                return true
            }
            return false
        }

        /**
         * Secure storage accessor
         *
         * @param key The key to read
         * @return A String containing the storage value
         */
        fun readString(key: String): String? {
            val sharedPreferences = openPreferences(false)
            if(sharedPreferences != null ) {
                // Callers get null both for a missing key and when storage can't be opened, and
                // can't tell the two apart.
                return sharedPreferences.getString(key, null)
            }
            return null
        }

        fun loadBytes(): Task<ByteArray> {
            val storageClient = Blockstore.getClient(Util.getContext())
            return storageClient.retrieveBytes()
        }

        fun storeBytes(data: String): Task<Int> {
            val storageClient = Blockstore.getClient(Util.getContext())
            val message = StoreBytesData.Builder()
                .setBytes(data.toByteArray())
                .setShouldBackupToCloud(true)
                .build()
            return storageClient.storeBytes(message)
        }

        /**
         * Secure storage updater
         *
         * @param key The key to write
         * @param value The new value for that key
         * @return true on success, false if the storage could not be opened
         */
        fun write(key: String, value: String): Boolean {
            val sharedPreferences = openPreferences(false)
            if(sharedPreferences != null ) {
                val editor = sharedPreferences.edit()
                // apply() writes to disk in the background; true means only that the file opened.
                editor.putString(key, value).apply()
                return true
            }
            return false
        }
    }
}
