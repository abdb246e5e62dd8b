/*
 * Checks the static lookups of Mapping: endpoint name to TNA, TNA back to endpoint name, and
 * completion result to availability code. It also checks that a failed load of the map file is not
 * cached, so a later call reads the file again.
 */
package eu.ixnezo.nrps.drac.adapter.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nortel.www.drac._2007._07._03.ws.ct.draccommontypes.ValidCompletionTypeT;

import eu.ixnezo.nsp.webservice.reservation.AvailabilityCodeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;

import org.junit.Test;

public class MappingTest {

	@Test
	public void mapsEndpointsAndTnas() throws Exception {
		assertEquals("OME-CHI-1-1", Mapping.get_nsp_drac_tnaIDmapping().getProperty("chicago"));
		assertEquals("geneva", Mapping.get_nsp_endpoint("OME-GVA-1-1"));
		// A TNA with no endpoint yields the empty string rather than null.
		assertEquals("", Mapping.get_nsp_endpoint("OME-XXX-9-9"));
	}

	@Test
	public void mapsCompletionToAvailability() {
		assertEquals(AvailabilityCodeType.AVAILABLE, Mapping.get_nsp_availabilityCode(ValidCompletionTypeT.SUCCESS));
		assertEquals(AvailabilityCodeType.PATH_NOT_AVAILABLE, Mapping.get_nsp_availabilityCode(ValidCompletionTypeT.FAILED));
	}

	@Test
	public void retriesTheMapAfterAFailedLoad() throws Exception {
		Field cache = Mapping.class.getDeclaredField("nsp_drac_tnaIDmapping");
		cache.setAccessible(true);
		// Clears the cached map by reflection so the next call must read the file.
		cache.set(null, null);
		File map = new File("c:/tnamapping.properties");
		File away = new File("c:/tnamapping.properties.away");
		// Needs the map at c:/tnamapping.properties and rights to rename it; finally puts it back.
		map.renameTo(away);
		try {
			Mapping.get_nsp_drac_tnaIDmapping();
			fail("a missing map must be reported");
		} catch (FileNotFoundException expected) {
		} finally {
			away.renameTo(map);
		}
		// Passes only if the failed load left nothing cached.
		assertEquals("OME-AMS-1-1", Mapping.get_nsp_drac_tnaIDmapping().getProperty("amsterdam"));
	}
}
