// Offline read-aloud for lesson pages: a speechSynthesis and SpeechSynthesisUtterance that the app
// answers over the __classroomSpeechBridge channel ({document, command} out; ready, start, end and
// error back).
(function () {
  var bridge = window.__classroomSpeechBridge;
  if (!bridge || window.top !== window) return;
  var documentId = 'd' + Math.random().toString(36).slice(2) + Date.now().toString(36);
  var voices = [], ready = false, nextId = 1, queue = [], current = null;
  function send(message) {
    message.document = documentId;
    bridge.postMessage(JSON.stringify(message));
  }
  function fire(target, type, extra) {
    var event = { type: type, utterance: target, target: target, charIndex: 0, elapsedTime: 0 };
    for (var key in extra || {}) event[key] = extra[key];
    if (typeof target['on' + type] === 'function') target['on' + type](event);
    (target.listeners[type] || []).slice().forEach(function (listener) { listener.call(target, event); });
  }
  function Utterance(text) {
    this.text = text || ''; this.lang = ''; this.voice = null;
    this.rate = 1; this.pitch = 1; this.volume = 1; this.listeners = {};
  }
  Utterance.prototype.addEventListener = function (type, listener) {
    (this.listeners[type] = this.listeners[type] || []).push(listener);
  };
  Utterance.prototype.removeEventListener = function (type, listener) {
    var list = this.listeners[type] || [], index = list.indexOf(listener);
    if (index >= 0) list.splice(index, 1);
  };
  var synthesis = {
    speaking: false, pending: false, paused: false, onvoiceschanged: null,
    getVoices: function () { return voices.slice(); },
    speak: function (utterance) {
      if (!ready) {
        send({ command: 'waiting' });
        fire(utterance, 'error', { error: 'synthesis-unavailable' });
        return;
      }
      queue.push(utterance);
      next();
    },
    cancel: function () {
      queue = [];
      if (current) send({ command: 'cancel' });
    },
    pause: function () {},
    resume: function () {},
    addEventListener: function (type, listener) {
      if (type === 'voiceschanged') this.onvoiceschanged = listener;
    }
  };
  function next() {
    synthesis.pending = queue.length > 0;
    if (current || !queue.length) return;
    current = queue.shift();
    current.id = String(nextId++);
    synthesis.speaking = true;
    synthesis.pending = queue.length > 0;
    send({ command: 'speak', id: current.id, text: current.text,
      lang: current.lang || document.documentElement.lang || 'zh-CN',
      voice: current.voice ? current.voice.voiceURI : '',
      rate: current.rate, pitch: current.pitch, volume: current.volume, frame: false });
  }
  bridge.onmessage = function (event) {
    var message;
    try { message = JSON.parse(event.data); } catch (error) { return; }
    if (message.document !== documentId) return;
    if (message.type === 'ready') {
      voices = message.voices || [];
      ready = !message.error;
      if (synthesis.onvoiceschanged) synthesis.onvoiceschanged({ type: 'voiceschanged' });
      return;
    }
    if (!current || message.id !== current.id) return;
    if (message.type === 'start') { fire(current, 'start'); return; }
    var done = current;
    current = null;
    synthesis.speaking = false;
    if (message.type === 'end') fire(done, 'end');
    else fire(done, 'error', { error: message.error });
    next();
  };
  window.SpeechSynthesisUtterance = Utterance;
  Object.defineProperty(window, 'speechSynthesis', { value: synthesis, configurable: true });
  send({ command: 'init' });
})();
