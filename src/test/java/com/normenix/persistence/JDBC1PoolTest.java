/*
 * Builds a one-connection JDBC1Pool without its constructor, fills its fields by reflection and
 * gives it a stub driver. It then checks that a second checkout blocked for lack of slots is
 * served when the held connection, marked stale, is checked in.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;

public class JDBC1PoolTest {

	/**
	 * Dynamic proxy for the given interface. connect returns another stub connection, and hashCode
	 * and equals use identity so stubs behave in hash sets. Boolean methods return false and all
	 * other methods return null.
	 */
	private static Object stub(Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) ->
			m.getName().equals("connect") ? stub(Connection.class)
			: m.getName().equals("hashCode") ? (Object) System.identityHashCode(p)
			: m.getName().equals("equals") ? (Object) (p == a[0])
			: m.getReturnType() == boolean.class ? (Object) Boolean.FALSE : null);
	}

	/**
	 * Writes a private JDBC1Pool field by name, on the instance the constructor never set up.
	 */
	private static void set(Object o, String name, Object value) throws Exception {
		Field f = JDBC1Pool.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	// constructor needs the database properties, so the pool is built field by field
	@Test
	public void waiterGetsConnectionWhenStaleConnectionIsCheckedIn() throws Exception {
		// allocateInstance creates the object without running any constructor, leaving every field
		// at its default until set below.
		Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		Object unsafe = uf.get(null);
		final JDBC1Pool pool = (JDBC1Pool) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, JDBC1Pool.class);
		set(pool, "availableConnections", new ArrayList());
		set(pool, "checkedOutConnections", new HashSet());
		set(pool, "staledConnections", new HashSet());
		set(pool, "maxConnections", 1);
		set(pool, "checkoutTimeout", 60000L);
		set(pool, "driver", stub(Driver.class));
		Connection held = pool.checkout();
		// The only connection is both held and marked stale before the waiter starts, so the
		// checkin below hands back a stale connection.
		pool.setStaled(held);
		final Object[] result = new Object[1];
		// A failed checkout is printed and leaves the result null, which the final assertion
		// reports.
		Thread waiter = new Thread(() -> {
			try {
				result[0] = pool.checkout();
			} catch (DBException e) {
				e.printStackTrace();
			}
		});
		// Polling until the waiter is in a timed wait makes sure checkin happens while checkout is
		// already waiting within its 60-second timeout.
		waiter.start();
		while (waiter.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);
		pool.checkin(held);
		// The two-second join keeps the test short, and a waiter that was never woken leaves the
		// result null.
		waiter.join(2000);
		assertNotNull(result[0]);
	}
}
