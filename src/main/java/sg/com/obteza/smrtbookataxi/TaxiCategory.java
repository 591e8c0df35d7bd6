package sg.com.obteza.smrtbookataxi;

/**
 * A taxi type offered by the API (/categories). The id is what a booking sends as
 * requested_vehicle_category; 0 is "Any". APIManager sorts on the id field directly.
 */
public class TaxiCategory {
	int id;
	private String category;

	public TaxiCategory(int id, String category) {
		this.id = id;
		this.category = category;
	}

	public int getId() {
		return id;
	}

	/**
	 * The label shown to the user, e.g. "Standard (4-seater)".
	 */
	public String getCategory() {
		return category;
	}
}
