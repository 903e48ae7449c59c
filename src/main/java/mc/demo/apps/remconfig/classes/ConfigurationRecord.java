/*
 * Plain holder for one parameter, filled by RemConfigProtocol.extractConfigurationParam from a
 * CnfParam payload in the order group, id, description, value, max, min, max length.
 * sendConfigurationParamMessage later sends only its id and value back to the device.
 */
package mc.demo.apps.remconfig.classes;

/**
 * One configuration parameter; max, min and maxLength are integer texts, "0" where there is none.
 */
public class ConfigurationRecord {

	/**
	 * The id that a CnfParamSet message names and that the device echoes in its CnfParamAck.
	 */
	private String id;
	private String group;
	private String description;
	private String value;
	private String max;
	private String min;
	private String maxLength;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(String maxLength) {
		this.maxLength = maxLength;
	}
}
