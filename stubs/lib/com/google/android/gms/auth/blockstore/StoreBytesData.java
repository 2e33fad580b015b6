// Stands in for Google Play services Block Store's StoreBytesData (play-services-auth-blockstore):
// the bytes to store. There is no cloud here, so the backup flag is not kept.
package com.google.android.gms.auth.blockstore;

public class StoreBytesData
{
	final byte[] bytes;

	private StoreBytesData(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public static class Builder
	{
		private byte[] bytes = new byte[0];

		public Builder setBytes(byte[] bytes)
		{
			this.bytes = bytes;
			return this;
		}

		public Builder setShouldBackupToCloud(boolean shouldBackupToCloud)
		{
			// The flag is dropped here. Block Store uses it to decide whether the bytes go into
			// cloud backup.
			return this;
		}

		public StoreBytesData build()
		{
			return new StoreBytesData(bytes);
		}
	}
}
