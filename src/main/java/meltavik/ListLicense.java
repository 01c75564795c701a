package meltavik;

/**
 * One entry of the license list: the device slot and its description.
 */
public class ListLicense {

    private final int number;
    private final String description;

    public ListLicense(int number, String description) {
        this.number = number;
        this.description = description;
    }

    /**
     * The slot on the device, which deleteLicense needs.
     */
    public int getNumber() {
        return number;
    }

    /**
     * The list shows the description, and the delete confirmation quotes it.
     */
    @Override
    public String toString() {
        return description;
    }
}
