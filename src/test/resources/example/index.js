// { "framework": "Vue" }
// The home page bundle that StartExample's local page server hands to the app.
new Vue({
  el: '#root',
  render: function (h) {
    return h('div', [h('text', 'Hello from the example bundle')]);
  }
});
