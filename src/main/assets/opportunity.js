// Opportunity details page. The activity fills the JSON placeholders below before loading the page,
// then updates it by assigning hhVue fields; every assignment re-renders. Actions are hhapp:// links.
(function () {
  var state = {
    opportunity: OPPORTUNITY_JSON,
    timeslots: TIMESLOTS_JSON,
    commitments: COMMITMENTS_JSON,
    commitment: COMMITMENT_JSON,
    timeslotSurveysMap: TIMESLOT_SURVEYS_JSON,
    loadMap: false
  };
  var hhVue = {};
  Object.keys(state).forEach(function (key) {
    Object.defineProperty(hhVue, key, {
      get: function () { return state[key]; },
      set: function (value) { state[key] = value; render(); }
    });
  });
  window.hhVue = hhVue;

  function esc(s) {
    return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) {
      return '&#' + c.charCodeAt(0) + ';';
    });
  }
  function link(href, label, cls) {
    return '<a' + (cls ? ' class="' + cls + '"' : '') + ' href="' + esc(href) + '">' + esc(label) + '</a>';
  }
  function fmt(date, opts) {
    opts.timeZone = (state.opportunity && state.opportunity.timezone) || undefined;
    try { return date.toLocaleString('en-US', opts); } catch (e) { delete opts.timeZone; return date.toLocaleString('en-US', opts); }
  }
  function when(start, minutes) {
    var s = new Date(start);
    if (isNaN(s)) return '';
    var e = new Date(s.getTime() + (minutes || 0) * 60000);
    var time = {hour: 'numeric', minute: '2-digit'};
    return fmt(s, {weekday: 'short', month: 'short', day: 'numeric', year: 'numeric'}) + ', ' +
      fmt(s, time) + ' \u2013 ' + fmt(e, time);
  }
  function commitmentFor(ts) {
    var c = state.commitment;
    if (c && c.timeslotid == ts.id) return c;
    return (ts.commitmentid && state.commitments && state.commitments[ts.commitmentid]) || null;
  }

  function renderSlot(ts) {
    var c = commitmentFor(ts), id = encodeURIComponent(ts.id), links = [];
    var status = c ? c.attendance.replace('signedup', 'signed up') : (ts.isfull ? 'full' : ts.iswaitlisted ? 'waitlist open' : '');
    if (!c) {
      if (!ts.isfull) links.push(link('hhapp://opp-commit/' + id, ts.iswaitlisted ? 'Join waitlist' : 'Sign up', 'button'));
    } else if (c.attendance != 'rejected') {
      var open = c.ispast != 1 && (c.attendance == 'signedup' || c.attendance == 'waitlisted');
      links.push(link('hhapp://opp-commit/' + id, open ? (ts.waitlistedcanattend && c.attendance == 'waitlisted' ? 'Attend' : 'Edit') : 'Details', 'button'));
      if (open) {
        links.push(link('hhapp://opp-commit-delete/' + id, 'Cancel'));
        links.push(link('hhapp://opp-addtocalendar/' + id, 'Add to calendar'));
      }
    }
    if (c && state.timeslotSurveysMap && state.timeslotSurveysMap[ts.id]) links.push(link('hhapp://slot-surveys/' + id, 'Surveys'));
    if (ts.numvolunteers > 0) links.push(link('hhapp://opp-participants/' + id, 'Participants'));
    var count = ts.numvolunteers + (ts.maxvolunteers > 0 ? ' of ' + ts.maxvolunteers : '') + ' volunteers';
    return '<div class="slot">' + (ts.name ? '<b>' + esc(ts.name) + '</b><br>' : '') +
      esc(when(c ? c.start : ts.start, c ? c.duration : ts.duration)) +
      '<div class="muted">' + esc(count) + (status ? ' \u00b7 ' + esc(status) : '') + '</div>' +
      '<div class="links">' + links.join(' ') + '</div></div>';
  }

  function render() {
    var o = state.opportunity, app = document.getElementById('app');
    if (!o) { app.innerHTML = ''; return; }
    var h = [], loc = o.location, co = o.coordinator, c = state.commitment;
    if (o.listing && o.listing.photo && o.listing.photo.url) h.push('<img class="cover" src="' + esc(o.listing.photo.url) + '">');
    h.push('<section><h1>' + esc(o.name) + '</h1>');
    if (o.organization) h.push('<div>' + esc(o.organization.name) + '</div>');
    if (o.category) h.push('<div class="muted">' + esc(o.category.name) + '</div>');
    if (o.description) h.push('<h2>Description</h2><div class="text">' + esc(o.description) + '</div>');
    if (loc) {
      var addr = [loc.name, loc.address, loc.address2, [loc.city, loc.state, loc.postal].filter(Boolean).join(' ')].filter(Boolean);
      h.push('<h2>Location</h2><div class="text">' + esc(addr.join('\n')) + '</div>');
      if (addr.length) h.push(link('hhapp://opp-map', 'Show map'));
      if (loc.url) h.push(' ' + link(loc.url, loc.url));
    }
    if (o.timezone_name) h.push('<div class="muted">Times are in ' + esc(o.timezone_name) + '</div>');
    if (co && (co.name || co.email || co.phone)) {
      h.push('<h2>Coordinator</h2><div>' + esc(co.name) + '</div>');
      if (co.email) h.push('<div>' + link('hhapp://opp-emailcoordinator', co.email) + '</div>');
      if (co.phone) h.push('<div>' + link('hhapp://opp-phonecoordinator', co.phone) + '</div>');
    }
    (o.files || []).forEach(function (f, i) {
      h.push((i ? '' : '<h2>Files</h2>') + '<div>' + link(f.url, f.name || f.url) + '</div>');
    });
    var max = o.institution && o.institution.attachments ? o.institution.attachments.max : 0;
    if (c && (max > 0 || (c.photos && c.photos.length))) {
      h.push('<h2>Photos</h2><div class="photos">');
      (c.photos || []).forEach(function (p) {
        h.push('<img src="' + esc(p.url) + '" alt="' + esc(p.name) + '">' + link('hhapp://opp-photo-delete/' + p.id, 'Delete'));
      });
      if (max > 0) h.push('<div>' + link('hhapp://opp-upload', 'Add photos', 'button') + '</div>');
      h.push('</div>');
    }
    h.push('<h2>' + (c ? 'Your commitment' : 'Time slots') + '</h2>');
    (state.timeslots || []).forEach(function (ts) { h.push(renderSlot(ts)); });
    h.push('</section>');
    app.innerHTML = h.join('');
  }

  render();
  window.location.href = 'hhapp://opp-loaded';
})();
