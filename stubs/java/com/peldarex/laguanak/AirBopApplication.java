// Stand-in for a push-messaging SDK's Application base class; it adds nothing to
// android.app.Application.
package com.peldarex.laguanak;

public class AirBopApplication extends android.app.Application
{
}
