/* MRAID 1.0 for the creative (window.mraid) and the SDK's bridge (window.mraidbridge).
 * Commands go to the SDK as mraid:// URLs, one at a time: the next is sent on nativeCallComplete
 * (or on the ready event, since the SDK answers nothing before the page has finished). */
(function () {
  if (window.mraidbridge) return;
  var mraid = window.mraid = {}, bridge = window.mraidbridge = {};
  var state = 'loading', viewable = false, placementType = 'inline', features = {};
  var screenSize = {width: 0, height: 0}, maxSize = {width: 0, height: 0};
  var position = {x: 0, y: 0, width: 0, height: 0}, defaultPosition = null;
  var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
  var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
  var resizeProperties = null, videoCallback = null, listeners = {}, queue = [], waiting = false, customClose = false;

  function flush() {
    if (waiting || !queue.length) return;
    waiting = true;
    window.location.href = queue.shift();
  }
  function query(params) {
    var parts = [];
    for (var k in params) if (params[k] !== undefined && params[k] !== null) {
      var v = params[k];
      parts.push(k + '=' + encodeURIComponent(typeof v === 'object' ? JSON.stringify(v) : String(v)));
    }
    return parts.length ? '?' + parts.join('&') : '';
  }
  /* Queues scheme://command?params for the SDK (used by mraid_ext and mraid_internal too). */
  bridge.send = function (scheme, command, params) {
    queue.push(scheme + '://' + command + query(params || {}));
    flush();
  };
  function send(command, params) { bridge.send('mraid', command, params); }
  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1), list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try { list[i].apply(window, args); } catch (e) { if (window.console) console.log('mraid listener error: ' + e); }
    }
  }
  function num(v) { return parseFloat(v) || 0; }
  function copy(o) { var r = {}; for (var k in o) r[k] = o[k]; return r; }

  /* ---- SDK -> creative ---- */
  bridge.nativeCallComplete = function () { waiting = false; flush(); };
  bridge.fireReadyEvent = function () { fire('ready'); waiting = false; flush(); };
  bridge.fireErrorEvent = function (message, action) { fire('error', message, action); };
  bridge.fireEvent = function (event, data) { fire(event, data); };
  bridge.fireVideoCompletedEvent = function (error) {
    var cb = videoCallback;
    videoCallback = null;
    if (cb) cb(error);
    fire('videoCompleted', error);
  };
  bridge.fireChangeEvent = function (p) {
    if (p.state !== undefined) {
      if (p.state === 'default' && defaultPosition === null) defaultPosition = copy(position);
      if (p.state !== state) { state = p.state; fire('stateChange', state); }
    }
    if (p.viewable !== undefined && p.viewable !== viewable) { viewable = p.viewable; fire('viewableChange', viewable); }
    if (p.placementType !== undefined) placementType = p.placementType;
    if (p.supportedFeatures !== undefined) features = p.supportedFeatures;
    if (p.sizeChange !== undefined) {
      var size = typeof p.sizeChange === 'string' ? JSON.parse(p.sizeChange) : p.sizeChange;
      position.width = num(size.width);
      position.height = num(size.height);
      fire('sizeChange', position.width, position.height);
    }
  };
  bridge.setScreenSize = function (width, height) { screenSize = {width: num(width), height: num(height)}; };
  bridge.setMaxSize = function (height, width) { maxSize = {width: num(width), height: num(height)}; };
  bridge.setCurrentPosition = function (x, y, width, height) {
    position = {x: num(x), y: num(y), width: num(width), height: num(height)};
  };
  bridge.setExpandProperties = function (height, width, useCustomClose) {
    expandProperties.width = num(width);
    expandProperties.height = num(height);
    if (!customClose) expandProperties.useCustomClose = String(useCustomClose) === 'true';
  };

  /* ---- creative -> SDK ---- */
  mraid.getVersion = function () { return '1.0'; };
  mraid.getState = function () { return state; };
  mraid.isViewable = function () { return viewable; };
  mraid.getPlacementType = function () { return placementType; };
  mraid.supports = function (feature) { return features[feature] === true; };
  mraid.getScreenSize = function () { return copy(screenSize); };
  mraid.getMaxSize = function () { return copy(maxSize); };
  mraid.getCurrentPosition = function () { return copy(position); };
  mraid.getDefaultPosition = function () { return copy(defaultPosition || position); };
  mraid.getExpandProperties = function () { return copy(expandProperties); };
  mraid.getOrientationProperties = function () { return copy(orientationProperties); };
  mraid.getResizeProperties = function () { return resizeProperties ? copy(resizeProperties) : null; };
  mraid.addEventListener = function (event, listener) {
    if (!event || typeof listener !== 'function') { fire('error', 'addEventListener needs an event and a function', 'addEventListener'); return; }
    (listeners[event] = listeners[event] || []).push(listener);
  };
  mraid.removeEventListener = function (event, listener) {
    if (!listeners[event]) return;
    if (!listener) { delete listeners[event]; return; }
    var i = listeners[event].indexOf(listener);
    if (i >= 0) listeners[event].splice(i, 1);
  };
  mraid.close = function () { send('close'); };
  mraid.expand = function (url) { send('expand', {url: url}); };
  mraid.open = function (url) { send('open', {url: url}); };
  mraid.useCustomClose = function (use) {
    expandProperties.useCustomClose = !!use;
    customClose = true;
    send('usecustomclose', {shouldUseCustomClose: !!use});
  };
  mraid.setExpandProperties = function (p) {
    if (!p) return;
    if (p.width !== undefined) expandProperties.width = p.width;
    if (p.height !== undefined) expandProperties.height = p.height;
    if (p.useCustomClose !== undefined) mraid.useCustomClose(p.useCustomClose);
  };
  mraid.setResizeProperties = function (p) { resizeProperties = copy(p); };
  mraid.resize = function () {
    if (!resizeProperties) { fire('error', 'setResizeProperties must be called before resize', 'resize'); return; }
    var p = copy(resizeProperties);
    if (p.allowOffscreen === undefined) p.allowOffscreen = true;
    if (p.customClosePosition === undefined) p.customClosePosition = 'top-right';
    p.offsetX = p.offsetX || 0;
    p.offsetY = p.offsetY || 0;
    send('resize', {resizeParams: p});
  };
  mraid.setOrientationProperties = function (p) {
    if (!p) return;
    if (p.allowOrientationChange !== undefined) orientationProperties.allowOrientationChange = !!p.allowOrientationChange;
    if (p.forceOrientation !== undefined) orientationProperties.forceOrientation = p.forceOrientation;
    send('setOrientationProperties', {orientationParams: orientationProperties});
  };
  mraid.playVideo = function (url, callback) {
    videoCallback = typeof callback === 'function' ? callback : null;
    send('playvideo', {url: url});
  };
})();
