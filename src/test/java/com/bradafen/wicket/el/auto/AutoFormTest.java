/*
 * Tests auto-built forms on ELAutoWebPage: inputs in the markup are bound to the page's person,
 * rendered with its current values and written back on submit after conversion. The comment above
 * the tester lists which aid_ id belongs to which Person property. FormTester sets values by these
 * ids, and the assertions read the Person fields directly. Each test instance starts its own page,
 * so each test begins from the Person defaults.
 */
package com.bradafen.wicket.el.auto;

import com.bradafen.wicket.el.behaviour.exception.ELFormSetException;
import com.bradafen.wicket.el.comp.page.ELAutoWebPage;
import java.io.Serializable;
import org.apache.wicket.markup.html.form.HiddenField;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;
import static org.junit.Assert.*;

public class AutoFormTest {
	public static class Person implements Serializable {
		String name = "Ann", notes = "hi", secret = "pw", code = "c1", city = "Leeds";
		int age = 30;
		double weight = 1.5;
		boolean member = true;
		public String getName() { return name; } public void setName(String v) { name = v; }
		public String getNotes() { return notes; } public void setNotes(String v) { notes = v; }
		public String getSecret() { return secret; } public void setSecret(String v) { secret = v; }
		public String getCode() { return code; } public void setCode(String v) { code = v; }
		public int getAge() { return age; } public void setAge(int v) { age = v; }
		public double getWeight() { return weight; } public void setWeight(double v) { weight = v; }
		public boolean isMember() { return member; } public void setMember(boolean v) { member = v; }
		public String getCity() { return city; }
		public void setCity(String v) {
			// Throws for the value "boom", so a test can force a failing write and check that the
			// old city survives.
			if ("boom".equals(v)) throw new IllegalArgumentException("no boom");
			city = v;
		}
	}

	public static class FormPage extends ELAutoWebPage {
		public Person person = new Person();
	}

	// ids: name=input_0 age=input_1 member=input_2 notes=textarea_0 secret=input_3 code=input_4
	// weight=input_5 city=input_6
	private final WicketTester tester = new WicketTester();
	/**
	 * Started in a field initializer, so in every test the tester already holds this page as its
	 * last render and page.person is the object the form writes to.
	 */
	private final FormPage page = tester.startPage(FormPage.class);

	/**
	 * Prefixes a child id with the form's path, for looking up components inside the form.
	 */
	private String f(String id) { return "aid_form_0:" + id; }

	@Test
	public void formRendersCurrentValuesAndWritesConvertedValues() {
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains("value=\"Ann\"") && out.contains("value=\"30\"") && out.contains("checked=\"checked\""));
		assertTrue(out, out.contains(">hi</textarea>"));
		// The age input, bound to an int, is a plain TextField; the secret and code inputs become
		// PasswordTextField and HiddenField.
		assertEquals(TextField.class, tester.getComponentFromLastRenderedPage(f("aid_input_1")).getClass());
		assertEquals(PasswordTextField.class, tester.getComponentFromLastRenderedPage(f("aid_input_3")).getClass());
		assertEquals(HiddenField.class, tester.getComponentFromLastRenderedPage(f("aid_input_4")).getClass());

		FormTester ft = tester.newFormTester("aid_form_0");
		ft.setValue("aid_input_0", "Zed");
		ft.setValue("aid_input_1", "42");
		// false unchecks the member checkbox, which must write false to the boolean property.
		ft.setValue("aid_input_2", false);
		ft.setValue("aid_textarea_0", "hello");
		ft.setValue("aid_input_4", "c2");
		ft.setValue("aid_input_5", "2.25");
		ft.submit();
		tester.assertNoErrorMessage();
		Person p = page.person;
		assertEquals("Zed", p.name);
		assertEquals(42, p.age);
		assertFalse(p.member);
		assertEquals("hello", p.notes);
		assertEquals("c2", p.code);
		// 2.25 is exactly representable as a double, so a delta of zero is enough.
		assertEquals(2.25, p.weight, 0);
		out = tester.getLastResponseAsString();
		assertTrue(out, out.contains("value=\"Zed\"") && out.contains("value=\"42\"") && out.contains(">hello</textarea>"));
	}

	@Test
	public void feedbackShowsItsInputsMessagesAndFeedbackallShowsAll() {
		FormTester ft = tester.newFormTester("aid_form_0");
		ft.setValue("aid_input_1", "abc");
		ft.setValue("aid_input_5", "xyz");
		ft.submit();
		// The value abc fails int conversion, so the model keeps 30 and an error message is
		// reported for aid_input_1.
		assertEquals(30, page.person.age);
		String one = tester.getTagByWicketId("aid_feedback_0").getValue();
		String all = tester.getTagByWicketId("aid_feedbackall_0").getValue();
		assertTrue(one, one.contains("aid_input_1"));
		assertFalse(one, one.contains("aid_input_5"));
		// feedback lists only the messages of its own input, while feedbackall lists both
		// conversion failures.
		assertTrue(all, all.contains("aid_input_1") && all.contains("aid_input_5"));
	}

	@Test
	public void failedWriteRaisesELFormSetException() {
		FormTester ft = tester.newFormTester("aid_form_0");
		ft.setValue("aid_input_6", "boom");
		try {
			ft.submit();
			fail("expected ELFormSetException");
		} catch (RuntimeException e) {
			Throwable t = e;
			while (t != null && !(t instanceof ELFormSetException)) t = t.getCause();
			assertNotNull("no ELFormSetException in " + e, t);
		}
		// The setter threw before assigning, so city keeps its initial value, Leeds.
		assertEquals("Leeds", page.person.city);
	}
}
