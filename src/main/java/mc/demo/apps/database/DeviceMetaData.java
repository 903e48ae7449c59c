/*
 * Holds the column names of the DEVICES table and one device row as seven string fields, which can
 * be passed between Android components as a Parcel. writeToParcel writes the fields in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 * The two must therefore be changed together.
 */
package mc.demo.apps.database;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceMetaData implements Parcelable 
{
	public static String TABLE_NAME 		= "DEVICES";
	public static String ID					= "_id";
	public static String NAME 				= "dvc_name";
	public static String PHONENUMBER 		= "dvc_phonenumber";
	public static String APN 				= "dvc_apn";
	public static String SECURITY_PASSWORD 	= "dvc_securitypassword";
	public static String LAST_CONTACT_DATE  = "dvc_last_contact_date";
	public static String CLASS_NAME 		= "dvc_class_name";
	
	/**
	 * Holds all seven column names, in the order the constants are declared above.
	 */
	public static String COLUMNS[] = 
		{
			ID,
			NAME,
			PHONENUMBER,
			APN,
			SECURITY_PASSWORD,
			LAST_CONTACT_DATE,
			CLASS_NAME
		};
	
	String fID;
	String fName;
	String fPhoneNumber;
	String fApn;
	String fSecurityPassword;
	String fLastContactDate;
	String fClassName;
	
	/**
	 * Rebuilds a device by reading seven strings in exactly the order writeToParcel writes them.
	 * Adding, removing or reordering a field on one side only shifts every later value into the
	 * wrong field.
	 */
	public DeviceMetaData (Parcel parcel) 
	{
		 fID 				= parcel.readString();
		 fName 				= parcel.readString();
		 fPhoneNumber     	= parcel.readString();		
		 fApn 				= parcel.readString();
		 fSecurityPassword	= parcel.readString();
		 fLastContactDate 	= parcel.readString();
		 fClassName 		= parcel.readString();
	 }

	 /**
	  * Leaves every field null until the setters are called.
	  */
	 public DeviceMetaData() {
	 }

	public String getClassName() {
		return fClassName;
	}

	public void setClassName(String className) {
		fClassName = className;
	}

	public String getID() {
		return fID;
	}

	public void setID(String fID) {
		this.fID = fID;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		this.fName = name;
	}

	public String getPhoneNumber() {
		return fPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.fPhoneNumber = phoneNumber;
	}

	public String getSecurityPassword() {
		return fSecurityPassword;
	}

	public void setSecurityPassword(String securityPassword) {
		this.fSecurityPassword = securityPassword;
	}
	
	public String getApn() {
		return fApn;
	}

	public void setApn(String apn) {
		this.fApn = apn;
	}
	
	public String getLastContactDate() {
		return fLastContactDate;
	}

	public void setLastContactDate(String fLastContactDate) {
		this.fLastContactDate = fLastContactDate;
	}
	 
	@Override
	public int describeContents() 
	{
		// Zero means the parcel carries no file descriptors or other special objects.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		
		// This order is the read order of the Parcel constructor. A null field is written as a
		// null string and reads back as null.
		dest.writeString(fID);
		dest.writeString(fName);
		dest.writeString(fPhoneNumber);

		dest.writeString(fApn);
		dest.writeString(fSecurityPassword);
		dest.writeString(fLastContactDate);
		dest.writeString(fClassName);
	}
	
	/**
	 * Android uses this static field to recreate DeviceMetaData objects from a Parcel; newArray
	 * only allocates an array of nulls.
	 */
	public static final Parcelable.Creator<DeviceMetaData> CREATOR = new Parcelable.Creator<DeviceMetaData>() {
		 public DeviceMetaData createFromParcel(Parcel parcel) {
			 return new DeviceMetaData(parcel);
		 }

		 public DeviceMetaData[] newArray(int size) {
			 return new DeviceMetaData[size];
		 }
	};
}
