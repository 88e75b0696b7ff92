// The page side of the bridge: pages call the Java object PrilaLixAndroidPlugin directly;
// a page that waits for an answer (login, alert, confirm) sets PrilaLixDevicePlugin.callback,
// which the app calls once through performCallback() with callbackResult().
var PrilaLixDevicePlugin = {
	callback: null,

	setAppProperties: function (properties) {
		PrilaLixAndroidPlugin.setAppProperties(JSON.stringify(properties));
	},

	performCallback: function () {
		var callback = PrilaLixDevicePlugin.callback;
		PrilaLixDevicePlugin.callback = null;
		if (callback) callback(PrilaLixAndroidPlugin.callbackResult());
	}
};
