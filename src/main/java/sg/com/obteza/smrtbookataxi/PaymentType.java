package sg.com.obteza.smrtbookataxi;

/**
 * A payment type offered by the API (/payment_types). The id is what a booking sends as
 * payment_type_id; 0 is "Cash".
 */
public class PaymentType {
	private int id;
	private String type;

	public PaymentType(int id, String type) {
		this.id = id;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}
}
