/*
 * Holds the column names of the FAVORITES table and one favorite row as four string fields that
 * can be passed as a Parcel. writeToParcel and the private Parcel constructor, which is reached
 * only through CREATOR, share the field order id, param id, description, value.
 */
package mc.demo.apps.database;

import android.os.Parcel;
import android.os.Parcelable;

public class FavoriteMetaData implements Parcelable
{
	public static String TABLE_NAME 		= "FAVORITES";
	public static String ID 				= "_id";
	public static String PARAMID 			= "fvt_param_id";
	public static String DESCRIPTION 		= "fvt_description";
	public static String VALUE   			= "fvt_value";

	/**
	 * All four column names, in declaration order.
	 */
	public static String COLUMNS[] = 
		{
			ID,
			PARAMID,
			DESCRIPTION,
			VALUE
		};
	
	String fId;
	String fParamid;

	String fDescription;
	String fValue;

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		this.fId = id;
	}

	public String getParamid() {
		return fParamid;
	}

	public void setParamid(String paramid) {
		this.fParamid = paramid;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		this.fDescription = description;
	}

	public String getValue() {
		return fValue;
	}

	public void setValue(String value) {
		this.fValue = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// This order must match the reads in the private constructor below, or values land in the
		// wrong fields.
		dest.writeString(fId);
		dest.writeString(fParamid);
		dest.writeString(fDescription);
		dest.writeString(fValue);
	}

	 /**
	  * Private so that outside code rebuilds a favorite only through CREATOR. Each read takes the
	  * next string written by writeToParcel.
	  */
	 private FavoriteMetaData(Parcel parcel) 
	 {
		 fId 		= parcel.readString();
		 fParamid 		= parcel.readString();

		 fDescription 	= parcel.readString();		 
		 fValue 		= parcel.readString();
	 }

	 /**
	  * Needed because declaring the Parcel constructor removes the implicit no-argument one. It
	  * leaves every field null.
	  */
	 public FavoriteMetaData() 
	 {
	 }

	 public static final Parcelable.Creator<FavoriteMetaData> CREATOR = new Parcelable.Creator<FavoriteMetaData>() 
		{
		 public FavoriteMetaData createFromParcel(Parcel parcel) {
			 return new FavoriteMetaData(parcel);
		 }

		 public FavoriteMetaData[] newArray(int size) {
			 return new FavoriteMetaData[size];
		 }
	 };	 
}
