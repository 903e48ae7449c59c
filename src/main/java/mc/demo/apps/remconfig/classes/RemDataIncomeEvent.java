/*
 * Carries one piece of incoming data to RemDataIncomeListener handlers: its source, a
 * RemClass.RemEventKind value and the packet text, both set through setters after construction.
 */
package mc.demo.apps.remconfig.classes;

import java.util.EventObject;

public class RemDataIncomeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private RemClass.RemEventKind dataIncomeEvent;
	private String packet;
	
	public RemDataIncomeEvent(Object source) {
		super(source);
	}

	public RemClass.RemEventKind getDataIncomeEvent() {
		return dataIncomeEvent;
	}

	public void setDataIncomeEvent(RemClass.RemEventKind dataIncomeEvent) {
		this.dataIncomeEvent = dataIncomeEvent;
	}

	public String getPacket() {
		return packet;
	}

	public void setPacket(String packet) {
		this.packet = packet;
	}
}
