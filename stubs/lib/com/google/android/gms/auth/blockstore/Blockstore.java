// Stands in for Google Play services Block Store (play-services-auth-blockstore), a sign-in
// service: one client for the process, keeping the stored bytes in memory.
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public final class Blockstore
{
	private static final BlockstoreClient client = new BlockstoreClient();

	private Blockstore()
	{
	}

	public static BlockstoreClient getClient(Context context)
	{
		// Every caller shares this one client; the bytes it holds last only as long as the
		// process.
		return client;
	}
}
