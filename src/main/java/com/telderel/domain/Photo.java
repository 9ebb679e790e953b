/*
 * Describes one photo that moves two ways: Gson fills it from server JSON, and Parcelable lets it
 * pass between Android components with its flags and thumbnail. writeToParcel and the Parcel
 * constructor must write and read the same fields in the same order, and CREATOR is what the
 * platform uses to rebuild it. The no-arg constructor sets photoId to -1, so a photo that never
 * got an ID can be told from one that has.
 */
package com.telderel.domain;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

//==================================================================================================
//     A member's photo (Gson bean), or a picture from the device gallery.
//     photoId: server photo ID, -1 when the photo is known only by its url;
//              for gallery pictures the media ID.
//     uniqueId: file path of a gallery picture
//==================================================================================================
public class Photo implements Parcelable
{
	private int photoId;
	private String url;
	private String fullUrl;
	private boolean defaultPhoto;
	private boolean loadedPhoto;
	private boolean error;
	private boolean checked;
	private String uniqueId;

	/**
	 * Gallery thumbnail; never sent as JSON.
	 */
	private transient Bitmap bitmap;

	public Photo()
	{
		photoId = -1;
	}

	public Photo(String url)
	{
		this();
		this.url = url;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: int, two strings, four flag bytes, a
	 * string, then the bitmap. A new field must go in at the same place in both methods.
	 */
	protected Photo(Parcel in)
	{
		photoId = in.readInt();
		url = in.readString();
		fullUrl = in.readString();
		// Booleans travel as bytes, 1 for true and 0 for false, matching the writeByte calls.
		defaultPhoto = in.readByte() != 0;
		loadedPhoto = in.readByte() != 0;
		error = in.readByte() != 0;
		checked = in.readByte() != 0;
		uniqueId = in.readString();
		// writeParcelable and readParcelable carry a null bitmap through as null.
		bitmap = in.readParcelable(Bitmap.class.getClassLoader());
	}

	public static final Creator<Photo> CREATOR = new Creator<Photo>()
	{
		@Override
		public Photo createFromParcel(Parcel in)
		{
			return new Photo(in);
		}

		@Override
		public Photo[] newArray(int size)
		{
			return new Photo[size];
		}
	};

	@Override
	public int describeContents()
	{
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(photoId);
		dest.writeString(url);
		dest.writeString(fullUrl);
		dest.writeByte((byte) (defaultPhoto ? 1 : 0));
		dest.writeByte((byte) (loadedPhoto ? 1 : 0));
		dest.writeByte((byte) (error ? 1 : 0));
		dest.writeByte((byte) (checked ? 1 : 0));
		dest.writeString(uniqueId);
		dest.writeParcelable(bitmap, flags);
	}

	public int getPhotoId()
	{
		return photoId;
	}

	public void setPhotoId(int photoId)
	{
		this.photoId = photoId;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getFullUrl()
	{
		return fullUrl;
	}

	public boolean isDefaultPhoto()
	{
		return defaultPhoto;
	}

	public void setDefaultPhoto(boolean defaultPhoto)
	{
		this.defaultPhoto = defaultPhoto;
	}

	public boolean isLoadedPhoto()
	{
		return loadedPhoto;
	}

	public void setLoadedPhoto(boolean loadedPhoto)
	{
		this.loadedPhoto = loadedPhoto;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
}
