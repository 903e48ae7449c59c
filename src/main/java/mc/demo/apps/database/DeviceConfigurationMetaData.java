package mc.demo.apps.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Row holder for the DEVICECONFIGURATIONS table; every value, including ids and numeric limits, is
 * kept as a String.
 */
public class DeviceConfigurationMetaData implements Parcelable
{
	public static String TABLE_NAME 		= "DEVICECONFIGURATIONS";
	public static String ID					= "_id";
	public static String DVCID				= "dvc_id";
	public static String PARAMID 			= "dvccfn_param_id";
	public static String GROUP 				= "dvccfn_group_id";
	public static String DESCRIPTION 		= "dvccfn_description";
	public static String VALUE   			= "dvccfn_value";
	public static String MAX 				= "dvccfn_max";
	public static String MIN 				= "dvccfn_min";
	public static String MAXLENGTH 			= "dvccfn_maxlength";

	/**
	 * Column order of a projection built from this array; a cursor read by index must follow the
	 * same order.
	 */
	public static String COLUMNS[] = 
	{
		ID,
		DVCID,
		PARAMID,
		GROUP,
		DESCRIPTION,
		VALUE,
		MAX,
		MIN,
		MAXLENGTH
	};
	
	String fId;
	String fDvcid;
	String fParamid;

	String fGroupid;
	String fDescription;
	String fValue;
	String fMax;
	String fMin;
	String fMaxlength;
	
	public String getId() 
	{
		return fId;
	}

	public void setId(String id)
	{
		fId = id;
	}

	/**
	 * @return the device id (= FK)
	 */
	public String getDvcid() 
	{
		return fDvcid;
	}

	/**
	 * @param dvcid the device id (= FK)
	 */
	public void setDvcid(String dvcid)
	{
		this.fDvcid = dvcid;
	}

	/**
	 * @return the fParamid
	 */
	public String getParamid() 
	{
		return fParamid;
	}

	/**
	 * @param paramid the fParamid to set
	 */
	public void setParamid(String paramid) 
	{
		this.fParamid = paramid;
	}

	/**
	 * @return the fDescription
	 */
	public String getDescription() 
	{
		return fDescription;
	}

	/**
	 * @param description the fDescription to set
	 */
	public void setDescription(String description) 
	{
		this.fDescription = description;
	}

	/**
	 * @return the fValue
	 */
	public String getValue() 
	{
		return fValue;
	}

	/**
	 * @param value the fValue to set
	 */
	public void setValue(String value) 
	{
		this.fValue = value;
	}

	/**
	 * @return the fMax
	 */
	public String getMax() 
	{
		return fMax;
	}

	/**
	 * @param max the fMax to set
	 */
	public void setMax(String max) 
	{
		this.fMax = max;
	}

	/**
	 * @return the fMin
	 */
	public String getMin() 
	{
		return fMin;
	}

	/**
	 * @param min the fMin to set
	 */
	public void setMin(String min) 
	{
		this.fMin = min;
	}

	/**
	 * @return the fMaxlength if null or empty string returns "0"
	 */
	public String getMaxlength() 
	{
		// Callers always get a usable length, so "0" stands for both a null and an empty stored
		// value; the field itself keeps what was set.
		if (fMaxlength == null || fMaxlength.length() == 0)
			return "0"; // for some reason the max_length is null or empty => set it to zero
		
		return fMaxlength;
	}

	/**
	 * @param maxlength the fMaxlength to set
	 */
	public void setMaxlength(String maxlength) 
	{
		this.fMaxlength = maxlength;
	}
	
	public String getGroupid() {
		return fGroupid;
	}

	public void setGroupid(String groupid) {
		this.fGroupid = groupid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// The Parcel is read back strictly in write order, so this sequence must match the private
		// Parcel constructor field for field; adding a field means adding it at the same position
		// in both.
		dest.writeString(fId);
		dest.writeString(fDvcid);
		dest.writeString(fParamid);

		dest.writeString(fGroupid);
		dest.writeString(fDescription);
		dest.writeString(fValue);
		dest.writeString(fMax);
		dest.writeString(fMin);
		
		dest.writeString(fMaxlength);
	}

	 /**
	  * Reads the fields in the exact order writeToParcel wrote them; a mismatch silently shifts
	  * values into the wrong fields.
	  */
	 private DeviceConfigurationMetaData(Parcel parcel) {
		 fId = parcel.readString();
		 fDvcid = parcel.readString();
		 fParamid = parcel.readString();
		
		 fGroupid = parcel.readString();
		 fDescription = parcel.readString();		 
		 fValue = parcel.readString();
		 fMax = parcel.readString();
		 fMin = parcel.readString();
		 fMaxlength = parcel.readString();
	 }

	 public DeviceConfigurationMetaData() {
	 }

	 /**
	  * Required by Parcelable so the platform can rebuild instances and arrays from a Parcel.
	  */
	 public static final Parcelable.Creator<DeviceConfigurationMetaData> CREATOR = new Parcelable.Creator<DeviceConfigurationMetaData>() {
		 public DeviceConfigurationMetaData createFromParcel(Parcel parcel) {
			 return new DeviceConfigurationMetaData(parcel);
		 }

		 public DeviceConfigurationMetaData[] newArray(int size) {
			 return new DeviceConfigurationMetaData[size];
		 }
	};
}
