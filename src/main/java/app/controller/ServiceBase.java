/*
 * An empty abstract Android Service base; subclasses supply all of the service behaviour.
 */
package app.controller;

import android.app.Service;

abstract public class ServiceBase extends Service {

}
