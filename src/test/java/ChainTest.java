/*
 * Each fill pays 10. A run of four that ends in a rest of eight loop steps earns nothing extra,
 * while five unbroken moves add 250.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChainTest {

	@Test
	public void fourMovesThenRestPayNothingFivePay250() throws Exception {
		Phone phone = Phone.playing();
		phone.roll(Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN);
		phone.steps(8);
		assertEquals(40, phone.i("score"));
		assertEquals(false, phone.get("showChain"));
		phone.roll(Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT);
		phone.waitFor("showChain", true);
		// Four plus five fills at 10 each make 90, and the chain bonus comes on top.
		assertEquals(90 + 250, phone.i("score"));
		assertEquals(5, phone.i("lastChain"));
	}
}
