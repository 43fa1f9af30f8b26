import org.junit.After;
import org.junit.Before;

/** A fresh phone for each test, and the game's texts and saved settings as it sees them. */
public abstract class PhoneTestBase {
	Phone phone;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new emulator, so saved settings never carry over from one test to
		// another.
		phone = new Phone();
	}

	@After
	public void tearDown() throws Exception {
		phone.quit();
	}

	String text(int i) throws Exception {
		return ((String[]) phone.get("FantasticFour.textStrings"))[i];
	}

	int setting(int i) throws Exception {
		return ((int[]) phone.get("FantasticFour.savedSettings"))[i];
	}
}
