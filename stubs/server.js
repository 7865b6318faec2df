// Stand-in for the app's job-site API server (GlobalConstant.BASE_URL, paths /open/...) and its data
// host (GlobalConstant.SYNC_URL, paths /project/data/...), which can't be had here. Written from the
// app's callers (NetHelper and the screens that use each URL constant), not from the real service.
// Plain Node.js, no packages. State (accounts, sessions, resumes, applications, messages, feedback,
// photos) lives in memory; seed data (regions, categories, companies, jobs, about) is data.json.
//
//   node stubs/server.js PORT [APP_VERSION]      (or env STUB_APP_VERSION; default 1)
// Listens on 127.0.0.1 and prints "listening 127.0.0.1:PORT" when ready (PORT 0 picks a free one).
// STUB_LOG=1 logs each request to stderr.
'use strict';
const net = require('net');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const PORT = Number(process.argv[2] || 0);
const APP_VERSION = Number(process.argv[3] || process.env.STUB_APP_VERSION || 1);
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const E = seed.enums;

// ---- dates ----
const pad = (n) => String(n).padStart(2, '0');
const ymd = (d) => `${d.getFullYear()}${pad(d.getMonth() + 1)}${pad(d.getDate())}`;
const day = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const minute = (d) => `${day(d)} ${pad(d.getHours())}:${pad(d.getMinutes())}`;
const START = Date.now();
const daysFromNow = (n) => new Date(START + n * 86400000); // seed dates, relative to the start

// ---- seed lookups ----
const regions = new Map(); // id -> {id, name, parent}
for (const p of seed.regions) {
  regions.set(p.id, { id: p.id, name: p.name });
  for (const c of p.cities) {
    regions.set(c.id, { id: c.id, name: c.name, parent: p.id });
    for (const [id, name] of c.districts) regions.set(id, { id, name, parent: c.id });
  }
}
const categories = new Map(); // id -> name
for (const c of seed.categories) {
  categories.set(c.id, c.name);
  for (const [id, name] of c.children) categories.set(id, name);
}
const companies = new Map(seed.companies.map((c) => [c.id, c]));
const jobs = seed.jobs.map((j) => ({ ...j,
  publishTime: day(daysFromNow(-j.published)), beginDay: ymd(daysFromNow(-j.published)),
  endDay: ymd(daysFromNow(j.ends)), lastUpdateTime: daysFromNow(-j.published).getTime() }));
const jobById = new Map(jobs.map((j) => [j.id, j]));

const regionName = (id) => (regions.get(id) || {}).name || '';
function regionPath(id) { // "广东 深圳市 南山区"
  const names = [];
  for (let r = regions.get(id); r; r = regions.get(r.parent)) names.unshift(r.name);
  return names.join(' ');
}
// a province xx0000 covers its cities and districts, a city xxyy00 its districts
function regionMatches(filter, id) {
  if (/^\d\d0000$/.test(filter)) return id.slice(0, 2) === filter.slice(0, 2);
  if (/^\d{4}00$/.test(filter)) return id.slice(0, 4) === filter.slice(0, 4);
  return id === filter;
}
// a level-1 category xxx000 covers its level-2 children xxxyyy
const categoryMatches = (filter, id) => (/^\d{3}000$/.test(filter) ? id.slice(0, 3) === filter.slice(0, 3) : id === filter);
const label = (table, code) => E[table][String(code)] || '';
const isExpired = (j) => Number(j.endDay) < Number(ymd(new Date()));

// ---- state ----
const accounts = new Map(); // account name -> account
const sessions = new Map(); // session id -> account name
const feedback = [];
let nextUserId = 1, nextMessageId = 1;

function newAccount(name, password) {
  return { id: nextUserId++, account: name, password, created: new Date(), entrust: 'N', refreshes: [],
    applies: [], messages: [], photo: null, photoVersion: 0,
    resume: { email: name.includes('@') ? name : '' } };
}

// Completeness 0-100 from what is filled: base info 60, introduction 10, intention 10, work 10,
// education 5, rewards 5. Register + fill-in alone stays below 70 (51-56); a fully filled resume is 100.
const WEIGHTS = { name: 10, sex: 5, birthday: 5, mobile: 10, email: 5, nowArea: 5, area: 2, degree: 5,
  workLen: 5, profession: 3, height: 2, qq: 1, homePage: 2, introduction: 10, position: 4, intenArea: 3,
  salary: 2, jobType: 1, work: 10, education: 5, addMessage: 5 };
function completeness(r) {
  let total = 0;
  for (const [k, w] of Object.entries(WEIGHTS)) {
    const v = r[k], min = k === 'degree' || k === 'workLen' ? 1 : 0; // code 1 = 不限, not an answer
    if (v !== undefined && v !== null && v !== '' && v !== '0' && !(typeof v === 'number' && v <= min)) total += w;
  }
  return total;
}

// ---- transport ----
function decode(s) { // some values come url-encoded, some raw: decode what can be, keep the rest
  const t = String(s).replace(/\+/g, ' ');
  try { return decodeURIComponent(t); } catch (e) {
    return t.replace(/(%[0-9a-fA-F]{2})+/g, (m) => { try { return decodeURIComponent(m); } catch (e2) { return m; } });
  }
}
function parseQuery(qs) {
  const out = {};
  for (const part of (qs || '').split('&')) {
    if (!part) continue;
    const i = part.indexOf('=');
    out[decode(i < 0 ? part : part.slice(0, i))] = i < 0 ? '' : decode(part.slice(i + 1));
  }
  return out;
}
const int = (v, dflt = 0) => (/^-?\d+$/.test(String(v ?? '').trim()) ? parseInt(v, 10) : dflt);
const str = (v) => (v === undefined || v === null || v === 'null' ? '' : String(v).trim());

// Apache HttpClient and NetHelper.upload send "JSESSIONID=<id>"; a bare id is taken too.
function sessionOf(req) {
  for (const part of String(req.headers.cookie || '').split(';')) {
    const p = part.trim(), i = p.indexOf('=');
    const sid = i < 0 ? p : p.slice(i + 1);
    if (sessions.has(sid)) return { sid, acct: accounts.get(sessions.get(sid)) };
  }
  return null;
}
function startSession(ctx, acct) {
  if (ctx.session) sessions.delete(ctx.session.sid);
  const sid = crypto.randomBytes(16).toString('hex');
  sessions.set(sid, acct.account);
  ctx.setCookie = `JSESSIONID=${sid}; Path=/`;
}
function multipartFile(ctx, field) { // boundary "*****", part name="fileField"
  const m = /boundary=("?)([^";]+)\1/i.exec(ctx.req.headers['content-type'] || '');
  if (!m) return null;
  const sep = Buffer.from('--' + m[2]), body = ctx.raw;
  for (let start = body.indexOf(sep); start >= 0;) {
    const next = body.indexOf(Buffer.concat([Buffer.from('\r\n'), sep]), start + sep.length);
    const headEnd = body.indexOf('\r\n\r\n', start);
    if (next < 0 || headEnd < 0 || headEnd > next) break;
    if (body.slice(start, headEnd).toString('latin1').includes(`name="${field}"`)) return body.slice(headEnd + 4, next);
    start = next + 2;
  }
  return null;
}

const ok = (o = {}) => ({ error_code: 0, ...o });
const fail = (code, error) => ({ error_code: code, error });
const NOT_SIGNED_IN = 2011;
const base = (ctx) => `http://${ctx.req.headers.host || `127.0.0.1:${PORT}`}`;

// ---- answers built from state ----
function jobSummary(j) {
  const c = companies.get(j.company);
  return { jobID: j.id, jobName: j.name, companyID: c.id, companyName: c.name, publishTime: j.publishTime,
    area: regionPath(j.area), salary: j.salary, endDay: j.endDay };
}
function simpleResume(a) {
  const r = a.resume;
  return { name: r.name || '', nowArea: r.nowArea || '', nowAreaName: regionName(r.nowArea),
    workLenght: r.workLen || 0, degree: r.degree || 0, secret: 0, entrust: a.entrust,
    completity: completeness(r), intenArea: r.intenArea || '', intenAreaName: regionName(r.intenArea),
    intenPosition: r.position || '', intenPositionName: categories.get(r.position) || '' };
}
const enc = (s) => (s ? encodeURIComponent(s) : ''); // the app URL-decodes these fields
function allResume(a) {
  const r = a.resume;
  return {
    baseInfo: { name: r.name || '', sex: r.sex || '', birthday: r.birthday || '', marriage: '', politics: 0,
      nation: 0, height: r.height || '', weight: 0, area: r.area || '', showArea: regionName(r.area),
      nowArea: r.nowArea || '', showNowArea: regionName(r.nowArea), workLenght: r.workLen || 0,
      degree: r.degree || 0, school: '', profession: r.profession || '', introduction: enc(r.introduction),
      completity: completeness(r) },
    contact: { mobile: r.mobile || '', email: r.email || '', qq: r.qq || '', msn: '', im: '',
      homePage: r.homePage || '', address: '', post: '', verifyMobile: 0, verifyMail: 0 },
    jobIntension: { jobType: r.jobType ? `${r.jobType}|${label('jobType', r.jobType)}` : '',
      showJobType: label('jobType', r.jobType), intentArea: r.intenArea || '', showIntentArea: regionName(r.intenArea),
      expectationIndustry: r.position ? `${r.position}|${categories.get(r.position)}` : '',
      showExpectationIndustry: categories.get(r.position) || '', expectationSalary: r.salary || 0,
      showExpectationSalary: label('salary', r.salary), openResume: r.openStatus || 0,
      showOpenResume: label('jobStatus', r.openStatus), presenceTime: r.presenceTime || 0,
      showPresenceTime: label('arriveTime', r.presenceTime) },
    work: { info: enc(r.work) },
    education: { info: enc(r.education), addMessage: enc(r.addMessage), language: '' },
    otherInfo: { skill: '', interest: '', training: '', project: '' },
  };
}
function page(list, p, perPageDefault = 10) {
  const perPage = Math.min(Math.max(int(p.perPage, perPageDefault), 1), 50);
  const nowPage = Math.max(int(p.nowPage, 1), 1);
  return { items: list.slice((nowPage - 1) * perPage, nowPage * perPage),
    info: { total: list.length, nowPage, perPage, totalPage: Math.ceil(list.length / perPage) } };
}
function setText(field) { // resume/update/{introduction,experience,education,addMessage}
  return (ctx) => {
    let v = str(ctx.p[field === 'work' ? 'experience' : field]);
    if (!v) return fail(1001, '请填写内容');
    ctx.acct.resume[field] = v;
    return ok({ total: completeness(ctx.acct.resume) });
  };
}

// ---- endpoints: path -> [needs session, handler] ----
const routes = {
  // data host (SyncManager, POST {"version": n})
  '/project/data/region.html': [false, (ctx) => {
    const out = { error_code: 0, version: seed.version.region };
    if (int(ctx.p.version) >= seed.version.region) return out; // caller is up to date
    const key = (x) => `${x.id}|${x.name}${x.fav ? `|1|${x.fav}` : ''}`;
    for (const p of seed.regions) {
      const cities = (out[key(p)] = {});
      for (const c of p.cities) cities[key(c)] = c.districts.map(([id, name]) => `${id}|${name}`);
    }
    return out;
  }],
  '/project/data/categories.html': [false, (ctx) => {
    const out = { error_code: 0, version: seed.version.categories };
    if (int(ctx.p.version) >= seed.version.categories) return out;
    seed.categories.forEach((c, i) => {
      out[`${c.id}|${c.name}|${i + 1}`] = c.children.map(([id, name], k) => `${id}|${name}|${k + 1}`);
    });
    return out;
  }],

  // account
  '/open/personal/account/register.json': [false, (ctx) => {
    const name = str(ctx.p.account), pwd = str(ctx.p.password);
    if (!name || !pwd) return fail(1001, '用户名和密码不能为空');
    if (name.length < 6 || pwd.length < 6) return fail(1001, '用户名和密码不能少于6位');
    if (ctx.p.rePassword !== undefined && str(ctx.p.rePassword) !== pwd) return fail(1001, '两次输入的密码不一致');
    if (accounts.has(name)) return fail(1003, '该用户名已被注册');
    const a = newAccount(name, pwd);
    if (int(ctx.p.jobStatus) > 0) a.resume.openStatus = int(ctx.p.jobStatus);
    accounts.set(name, a);
    startSession(ctx, a);
    return ok({ userId: a.id });
  }],
  '/open/personal/account/login.json': [false, (ctx) => {
    const name = str(ctx.p.account), pwd = str(ctx.p.password);
    if (!name || !pwd) return fail(1001, '用户名和密码不能为空');
    const a = accounts.get(name);
    if (!a || a.password !== pwd) return fail(1002, '用户名或密码错误');
    startSession(ctx, a);
    return ok({ userId: a.id, account: a.account });
  }],
  '/open/personal/account/logout.json': [false, (ctx) => {
    if (ctx.session) sessions.delete(ctx.session.sid);
    ctx.setCookie = 'JSESSIONID=; Path=/; Max-Age=0';
    return ok();
  }],
  '/open/personal/setting/registerInfo.json': [true, (ctx) => {
    const p = ctx.p, r = ctx.acct.resume;
    if (!str(p.name) || !str(p.phone)) return fail(1001, '姓名和手机号码不能为空');
    if (str(p.jobIntensionPosition) && !categories.has(str(p.jobIntensionPosition))) return fail(1001, '职位类别不存在');
    Object.assign(r, { name: str(p.name), mobile: str(p.phone), sex: str(p.sex) === 'F' ? 'F' : 'M',
      degree: int(p.education), workLen: int(p.workLength), salary: int(p.expectationSalary), work: str(p.experience) });
    if (int(p.jobStatus) > 0) r.openStatus = int(p.jobStatus);
    if (str(p.jobIntensionPosition)) r.position = str(p.jobIntensionPosition);
    return ok({ total: completeness(r) });
  }],

  // resume
  '/open/resume/show/simpleResume.json': [true, (ctx) => ok(simpleResume(ctx.acct))],
  '/open/resume/show/allResume.json': [true, (ctx) => ok(allResume(ctx.acct))],
  '/open/resume/update/baseInfo.json': [true, (ctx) => {
    const p = ctx.p, r = ctx.acct.resume;
    if (!str(p.name)) return fail(1001, '姓名不能为空');
    for (const k of ['liveAreaInput', 'residence']) if (str(p[k]) && !regions.has(str(p[k]))) return fail(1001, '地区不存在');
    const birthday = `${str(p.year)}${str(p.month).padStart(2, '0')}${str(p.day).padStart(2, '0')}`;
    Object.assign(r, { name: str(p.name), sex: str(p.sex) === 'F' ? 'F' : 'M', mobile: str(p.mobile),
      profession: str(p.profession), height: str(p.height), qq: str(p.qq), homePage: str(p.homePage),
      degree: int(p.degree), workLen: int(p.workLenght) });
    if (/^\d{8}$/.test(birthday)) r.birthday = birthday;
    if (str(p.email)) r.email = str(p.email);
    if (str(p.liveAreaInput)) r.nowArea = str(p.liveAreaInput);
    if (str(p.residence)) r.area = str(p.residence);
    return ok({ total: completeness(r) });
  }],
  '/open/resume/update/introduction.json': [true, setText('introduction')],
  '/open/resume/update/experience.json': [true, setText('work')],
  '/open/resume/update/education.json': [true, setText('education')],
  '/open/resume/update/addMessage.json': [true, setText('addMessage')],
  '/open/resume/update/jobIntension.json': [true, (ctx) => {
    const p = ctx.p, r = ctx.acct.resume;
    if (str(p.intenArea) && !regions.has(str(p.intenArea))) return fail(1001, '地区不存在');
    if (str(p.position) && !categories.has(str(p.position))) return fail(1001, '职位类别不存在');
    Object.assign(r, { salary: int(p.salary), jobType: int(p.jobType), presenceTime: int(p.presenceTime) });
    if (int(p.jobStatus) > 0) r.openStatus = int(p.jobStatus);
    if (str(p.intenArea)) r.intenArea = str(p.intenArea);
    if (str(p.position)) r.position = str(p.position);
    return ok({ total: completeness(r) });
  }],

  // settings
  '/open/personal/setting/statuses/job.json': [true, (ctx) => {
    const v = int(ctx.p.openStatus);
    if (!E.jobStatus[v]) return fail(1001, '求职状态不正确');
    ctx.acct.resume.openStatus = v;
    return ok({ openStatus: v });
  }],
  '/open/personal/setting/statuses/entrust.json': [true, (ctx) => {
    const v = str(ctx.p.todo).toUpperCase();
    if (v !== 'Y' && v !== 'N') return fail(1001, '委托设置不正确');
    ctx.acct.entrust = v;
    return ok({ entrust: v });
  }],
  '/open/personal/setting/statuses/refresh.json': [true, (ctx) => {
    const now = new Date();
    ctx.acct.refreshes.push(now);
    return ok({ refreshTime: minute(now), message: '简历刷新成功' });
  }],
  '/open/personal/setting/photo.json': [true, (ctx) => {
    const bytes = multipartFile(ctx, 'fileField');
    if (!bytes || !bytes.length) return fail(1001, '没有收到图片');
    ctx.acct.photo = bytes;
    ctx.acct.photoVersion++;
    return ok({ resumePhotoURL: photoUrl(ctx, ctx.acct) });
  }],
  '/open/personal/setting/getPhoto.json': [true, (ctx) => ok({ resumePhotoURL: ctx.acct.photo ? photoUrl(ctx, ctx.acct) : '' })],

  // jobs and companies
  '/open/search/job.json': [false, (ctx) => {
    const p = ctx.p, terms = str(p.keyword).toLowerCase().split(/\s+/).filter(Boolean);
    const sort = str(p.jobSort), area = str(p.area), degree = int(p.degree), worklen = int(p.worklen);
    const list = jobs.filter((j) => {
      const text = `${j.name} ${companies.get(j.company).name}`.toLowerCase();
      return terms.every((t) => text.includes(t))
        && (!/^\d{6}$/.test(sort) || categoryMatches(sort, j.category))
        && (!/^\d{6}$/.test(area) || regionMatches(area, j.area))
        && (degree <= 1 || j.degree === degree) && (worklen <= 1 || j.workLength === worklen); // 0/1 = any
    }).sort((a, b) => b.lastUpdateTime - a.lastUpdateTime || a.id - b.id);
    const { items, info } = page(list, p);
    return ok({ Page: info, position: items.map(jobSummary) });
  }],
  '/open/site/job/info.json': [false, (ctx) => {
    const j = jobById.get(int(ctx.p.id)), c = j && companies.get(j.company);
    if (!j) return fail(1004, '职位不存在');
    return ok({ jobID: j.id, jobName: j.name, companyID: c.id, CompanyName: c.name, jobInfo: j.info,
      publishTime: j.publishTime, area: regionPath(j.area), employType: '全职', workLength: label('workLength', j.workLength),
      employCount: j.count, degree: label('degree', j.degree), salary: j.salary, linkMan: c.linkMan, sex: '不限',
      mobile: c.mobile, phone: c.phone, email: c.email, address: c.address, beginDay: j.beginDay, endDay: j.endDay,
      lastUpdateTime: j.lastUpdateTime, expired: isExpired(j) });
  }],
  '/open/site/company/info.json': [false, (ctx) => {
    const c = companies.get(int(ctx.p.id));
    if (!c) return fail(1004, '公司不存在');
    const monthAgo = Date.now() - 30 * 86400000;
    const applies = [...accounts.values()].flatMap((a) => a.applies).filter((x) => jobById.get(x.jobId).company === c.id);
    return ok({ companyID: c.id, companyName: c.name, totalNum: applies.length,
      applyNum: applies.filter((x) => x.time.getTime() >= monthAgo).length, introduction: c.introduction,
      scale: c.scale, area: regionPath(c.area), companyType: c.companyType, linkMan: c.linkMan, phone: c.phone,
      mobile: c.mobile, email: c.email, address: c.address });
  }],
  '/open/site/job/list.json': [false, (ctx) => {
    const c = companies.get(int(ctx.p.id));
    if (!c) return fail(1004, '公司不存在');
    const list = jobs.filter((j) => j.company === c.id).sort((a, b) => b.lastUpdateTime - a.lastUpdateTime);
    return ok({ companyName: c.name, position: list.map((j) => ({ jobID: j.id, jobName: j.name,
      jobArea: regionPath(j.area), employCount: j.count, degree: label('degree', j.degree),
      workLength: label('workLength', j.workLength), endDay: j.endDay })) });
  }],

  // applications and messages
  '/open/personal/job/apply.json': [true, (ctx) => {
    const j = jobById.get(int(ctx.p.jobID)), a = ctx.acct;
    if (!j) return fail(1004, '职位不存在');
    if (isExpired(j)) return fail(1005, '该职位已过期');
    if (a.applies.some((x) => x.jobId === j.id)) return fail(1006, '您已经申请过该职位');
    const c = companies.get(j.company), now = new Date();
    a.applies.push({ jobId: j.id, time: now });
    a.messages.push({ id: nextMessageId++, time: now, read: false,
      content: '您已成功申请{{companyName}}的{{jobName}}职位，请耐心等待企业回复。',
      replace: [{ id: c.id, '{{companyName}}': c.name }, { id: j.id, '{{jobName}}': j.name }] });
    return ok({ applyTime: minute(now) });
  }],
  '/open/personal/job/record.json': [true, (ctx) => {
    const { items, info } = page([...ctx.acct.applies].reverse(), ctx.p);
    return ok({ page: info, applyList: items.map((x) => {
      const j = jobById.get(x.jobId), c = companies.get(j.company);
      return { jobID: j.id, jobName: j.name, companyID: c.id, companyName: c.name, applyTime: minute(x.time) };
    }) });
  }],
  '/open/personal/message/list.json': [true, (ctx) => {
    const { items, info } = page([...ctx.acct.messages].reverse(), ctx.p);
    return ok({ page: info, messageList: items.map((m) => ({ messageID: m.id, isRead: m.read ? 'Y' : 'N',
      messageContent: m.content, time: minute(m.time), replace: m.replace })) });
  }],
  '/open/personal/message/read.json': [true, (ctx) => {
    const ids = new Set(str(ctx.p.id).split(',').map((s) => int(s, -1)));
    let marked = 0;
    for (const m of ctx.acct.messages) if (ids.has(m.id) && !m.read) { m.read = true; marked++; }
    return ok({ marked, noReadNum: ctx.acct.messages.filter((m) => !m.read).length });
  }],
  '/open/personal/message/status.json': [true, (ctx) => ok({ totalNum: ctx.acct.messages.length,
    noReadNum: ctx.acct.messages.filter((m) => !m.read).length })],

  // system
  '/open/system/about/about-bc.json': [false, () => ok({ content: seed.about })],
  '/open/system/about/feedback.json': [false, (ctx) => {
    const content = str(ctx.p.content);
    if (!content) return fail(1001, '请输入反馈内容');
    feedback.push({ content, linkInfo: str(ctx.p.linkInfo), account: ctx.acct ? ctx.acct.account : '', time: new Date() });
    // a signed-in sender gets a thank-you message: it has no placeholders, so no replace array
    if (ctx.acct) ctx.acct.messages.push({ id: nextMessageId++, time: new Date(), read: false, content: '感谢您的反馈，我们会尽快处理。' });
    return ok({ id: feedback.length });
  }],
  '/open/system/about/updates.json': [false, (ctx) => {
    const newer = APP_VERSION > int(ctx.p.version);
    return ok({ version: APP_VERSION, result: newer ? `${base(ctx)}/open/system/about/norrofen-${APP_VERSION}.apk` : '' });
  }],
};

function photoUrl(ctx, a) { return `${base(ctx)}/open/photo/${a.id}.jpg?v=${a.photoVersion}`; }
function imageType(b) {
  if (b[0] === 0x89 && b[1] === 0x50) return 'image/png';
  if (b[0] === 0xff && b[1] === 0xd8) return 'image/jpeg';
  if (b[0] === 0x47 && b[1] === 0x49) return 'image/gif';
  return 'application/octet-stream';
}
// the update file: made here, not signed like the app, so the app's same-signer check rejects it;
// it goes out without a Content-Length, ended by the closed connection, as streamed downloads are
const updateFile = (v) => Buffer.from(`norrofen update ${v}: a stand-in archive from stubs/server.js, not a signed package\n`);

// Handles one parsed request {method, url, headers, raw}; returns [status, content type, body, extra headers].
function handle(req) {
  // raw UTF-8 bytes in the target arrive as latin1 characters: turn them back into UTF-8 text
  let url = req.url.replace(/^https?:\/\/[^/]+/i, ''); // absolute-form target -> path
  if (/[\x80-\xff]/.test(url)) url = Buffer.from(url, 'latin1').toString('utf8');
  const q = url.indexOf('?');
  const pathname = q < 0 ? url : url.slice(0, q);
  const ctx = { req, raw: req.raw, p: parseQuery(q < 0 ? '' : url.slice(q + 1)) };
  if (req.method === 'POST' && !/multipart/i.test(req.headers['content-type'] || '') && ctx.raw.length) {
    try { Object.assign(ctx.p, JSON.parse(ctx.raw.toString('utf8'))); } catch (e) { Object.assign(ctx.p, parseQuery(ctx.raw.toString('utf8'))); }
  }
  ctx.session = sessionOf(req);
  ctx.acct = ctx.session ? ctx.session.acct : null;
  if (!ctx.acct && pathname.endsWith('/setting/photo.json')) { // NetHelper.upload also sends account/password
    const a = accounts.get(str(ctx.p.account));
    if (a && a.password === str(ctx.p.password)) ctx.acct = a;
  }
  let m;
  if ((m = /^\/open\/photo\/(\d+)\.jpg$/.exec(pathname))) {
    const a = [...accounts.values()].find((x) => x.id === Number(m[1]));
    return a && a.photo ? [200, imageType(a.photo), a.photo] : [404, 'text/plain', Buffer.from('no photo\n')];
  }
  if ((m = /^\/open\/system\/about\/norrofen-(\d+)\.apk$/.exec(pathname)) && Number(m[1]) === APP_VERSION) {
    return [200, 'application/vnd.android.package-archive', updateFile(APP_VERSION), { 'Content-Length': null }];
  }
  const route = routes[pathname];
  let answer;
  if (!route) answer = fail(404, `接口不存在: ${pathname}`);
  else if (route[0] && !ctx.acct) answer = fail(NOT_SIGNED_IN, '请先登录');
  else {
    try { answer = route[1](ctx); } catch (e) { console.error(e); answer = fail(500, '服务器内部错误'); }
  }
  if (process.env.STUB_LOG) console.error(req.method, pathname, JSON.stringify(ctx.p), '->', answer.error_code);
  return [200, 'application/json; charset=utf-8', Buffer.from(JSON.stringify(answer)),
    ctx.setCookie ? { 'Set-Cookie': ctx.setCookie } : {}];
}

// HTTP/1.1 read by hand: the app puts unencoded values (Chinese text) in the query, and Node's http
// parser refuses such a request target. One request per connection (Content-Length bodies).
const REASON = { 200: 'OK', 400: 'Bad Request', 404: 'Not Found' };
const server = net.createServer((sock) => {
  let buf = Buffer.alloc(0), continued = false;
  const reply = ([status, type, body, extra = {}]) => {
    const head = { 'Content-Type': type, 'Content-Length': body.length, Connection: 'close', ...extra };
    sock.end(Buffer.concat([Buffer.from(`HTTP/1.1 ${status} ${REASON[status]}\r\n`
      + Object.entries(head).filter(([, v]) => v !== null).map(([k, v]) => `${k}: ${v}\r\n`).join('') + '\r\n', 'latin1'), body]));
  };
  sock.on('error', () => {});
  sock.on('data', (d) => {
    buf = Buffer.concat([buf, d]);
    const end = buf.indexOf('\r\n\r\n');
    if (end < 0) return;
    const lines = buf.slice(0, end).toString('latin1').split('\r\n');
    const [method, url] = lines[0].split(' ');
    const headers = {};
    for (const l of lines.slice(1)) { const i = l.indexOf(':'); if (i > 0) headers[l.slice(0, i).trim().toLowerCase()] = l.slice(i + 1).trim(); }
    if (!url || /chunked/i.test(headers['transfer-encoding'] || '')) return reply([400, 'text/plain', Buffer.from('bad request\n')]);
    const len = Number(headers['content-length'] || 0);
    if (buf.length < end + 4 + len) {
      if (!continued && /100-continue/i.test(headers.expect || '')) { continued = true; sock.write('HTTP/1.1 100 Continue\r\n\r\n'); }
      return;
    }
    sock.removeAllListeners('data');
    reply(handle({ method, url, headers, raw: buf.slice(end + 4, end + 4 + len) }));
  });
});
server.listen(PORT, '127.0.0.1', () => console.log(`listening 127.0.0.1:${server.address().port}`));
