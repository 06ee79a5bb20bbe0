package uk.co.talsatra.util;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers management beans on the platform MBean server.
 */
public class SystemUtil {

	private static Logger log = LoggerFactory.getLogger(SystemUtil.class);

	/**
	 * Registers the bean under the given object name. A failure is logged, not thrown, so the
	 * component still works without its management view.
	 */
	public static void registerJmxBean(final String objectName, final Object bean) {
		try {
			ManagementFactory.getPlatformMBeanServer().registerMBean(bean,
					new ObjectName(objectName));
		} catch (JMException e) {
			log.error("Unable to register JMX bean: " + objectName, e);
		}
	}

	/**
	 * Unregisters the bean with the given object name. A failure is logged, not thrown.
	 */
	public static void unregisterJmxBean(final String objectName) {
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(objectName));
		} catch (JMException e) {
			log.error("Unable to unregister JMX bean: " + objectName, e);
		}
	}
}
