// Stands in for Google Play services Block Store's client (play-services-auth-blockstore): the
// bytes are kept in memory; the Tasks are the real play-services-tasks ones, already complete.
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class BlockstoreClient
{
	/**
	 * Held in memory only, so they are gone when the process ends. Block Store keeps them on the
	 * device.
	 */
	private byte[] bytes = new byte[0];

	BlockstoreClient()
	{
	}

	public synchronized Task<byte[]> retrieveBytes()
	{
		return Tasks.forResult(bytes.clone());
	}

	public synchronized Task<Integer> storeBytes(StoreBytesData data)
	{
		bytes = data.bytes.clone();
		return Tasks.forResult(bytes.length);
	}
}
