// Seed data for the local Parse server (stand-in content for the app): empties every class the app
// reads, then creates the rows afresh through REST with the master key. Images are solid-shape
// placeholders made here (PNG, and two-frame GIFs for the GIF package). Object ids are fixed.
const zlib = require('zlib');

const base = 'http://127.0.0.1:1337/parse';
const headers = { 'X-Parse-Application-Id': 'bantz', 'X-Parse-Master-Key': 'bantz-master-key' };

async function call(method, path, body, type) {
    const res = await fetch(base + path, {
        method,
        headers: { ...headers, 'Content-Type': type || 'application/json' },
        body: type ? body : JSON.stringify(body),
    });
    const json = await res.json();
    if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
    return json;
}

function rgb(hex) {
    return [1, 3, 5].map(i => parseInt(hex.substr(i, 2), 16));
}

function chunk(type, data) {
    const out = Buffer.alloc(data.length + 12);
    out.writeUInt32BE(data.length, 0);
    out.write(type, 4, 'latin1');
    data.copy(out, 8);
    out.writeUInt32BE(zlib.crc32(out.subarray(4, 8 + data.length)), 8 + data.length);
    return out;
}

// RGBA PNG of one colour: a filled rectangle, or a disc with transparent corners
function png(w, h, color, circle) {
    const c = rgb(color), row = w * 4 + 1, raw = Buffer.alloc(row * h), r = Math.min(w, h) / 2;
    for (let y = 0; y < h; y++) {
        for (let x = 0; x < w; x++) {
            const o = y * row + 1 + x * 4, dx = x + 0.5 - w / 2, dy = y + 0.5 - h / 2;
            raw.set([...c, !circle || dx * dx + dy * dy <= r * r ? 255 : 0], o);
        }
    }
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(w, 0);
    ihdr.writeUInt32BE(h, 4);
    ihdr.set([8, 6], 8);
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

// Looping GIF of `size` square frames, frame i filled with colors[i]. The LZW data is sent
// uncompressed: a clear code before every two pixels keeps all codes 3 bits wide.
function gif(size, colors) {
    const le = n => [n & 255, n >> 8];
    const table = [...colors, '#000000', '#000000', '#000000'].slice(0, 4).flatMap(rgb);
    const parts = [Buffer.from('GIF89a', 'latin1'), Buffer.from([...le(size), ...le(size), 0xf1, 0, 0, ...table]),
        Buffer.from([0x21, 0xff, 11, ...Buffer.from('NETSCAPE2.0', 'latin1'), 3, 1, 0, 0, 0])];
    colors.forEach((unused, index) => {
        const bytes = [];
        let acc = 0, bits = 0;
        const put = code => {
            acc |= code << bits;
            bits += 3;
            while (bits >= 8) { bytes.push(acc & 255); acc >>= 8; bits -= 8; }
        };
        for (let p = 0; p < size * size; p += 2) { put(4); put(index); put(index); }
        put(5);
        if (bits > 0) bytes.push(acc & 255);
        const blocks = [];
        for (let i = 0; i < bytes.length; i += 255) blocks.push(Math.min(255, bytes.length - i), ...bytes.slice(i, i + 255));
        parts.push(Buffer.from([0x21, 0xf9, 4, 0x04, ...le(50), 0, 0, 0x2c, 0, 0, 0, 0, ...le(size), ...le(size), 0, 2, ...blocks, 0]));
    });
    parts.push(Buffer.from([0x3b]));
    return Buffer.concat(parts);
}

async function file(name, bytes) {
    const type = name.endsWith('.gif') ? 'image/gif' : 'image/png';
    const json = await call('POST', '/files/' + name, bytes, type);
    return { __type: 'File', name: json.name, url: json.url };
}

const pointer = (className, objectId) => ({ __type: 'Pointer', className, objectId });

async function create(className, objectId, fields) {
    await call('POST', '/classes/' + className, { objectId, ...fields });
}

const classes = ['Settings', 'Author', 'Action', 'Emoji', 'Package', 'Banner', 'AutoResponse',
    'OnboardingQuestion', 'Payment', 'VendorApps'];

async function seed() {
    for (const c of classes) {
        await call('DELETE', '/purge/' + c).catch(() => {});
        await call('DELETE', '/schemas/' + c).catch(() => {});
    }

    await create('Settings', 'SetAge36', { key: '36', minValue: 13, value: 99,
        errorMessage: 'Please enter an age from 13 to 99.' });

    await create('Author', 'AuthTalent', { name: 'Talent', isTalent: true,
        authorImage: await file('talent.png', png(128, 128, '#8e24aa', true)) });
    await create('Author', 'AuthHelper', { name: 'Assistant', isTalent: false,
        authorImage: await file('assistant.png', png(128, 128, '#00897b', true)) });

    const actions = [['ActName', 'keyboard_text', 'Your name'], ['ActAge', 'keyboard_number', 'Your age'],
        ['ActSkip', 'button_skip', 'Skip'], ['ActCamera', 'button_camera', 'Camera'],
        ['ActGallery', 'button_lib', 'Gallery'], ['ActAsk', 'ask_paid_question', 'Ask a question']];
    for (const [id, actionType, name] of actions) await create('Action', id, { actionType, name });

    const questions = [
        ['Q35', '35', 'Hi, I am your talent! What is your name?', ['ActName']],
        ['Q36', '36', 'Nice to meet you, {35}! How old are you?', ['ActAge', 'ActSkip']],
        ['Q37', '37', 'Send me a picture of yourself, {35}.', ['ActCamera', 'ActGallery', 'ActSkip']],
        ['QClose', undefined, 'Thanks {35}! Now ask me anything.', ['ActAsk']],
    ];
    for (let i = 0; i < questions.length; i++) {
        const [id, serverKey, question, acts] = questions[i];
        await create('OnboardingQuestion', id, { question, serverKey, language: 'en', orderNumberIndex: i + 1,
            author: pointer('Author', 'AuthTalent'), actions: acts.map(a => pointer('Action', a)) });
    }

    const responses = [['AutoWelcome', -3, 'Welcome! Ask me anything and I will answer as soon as I can.'],
        ['AutoWait', -1, 'Thanks for your question! I will answer it soon.'],
        ['AutoError', 0, 'Something went wrong. Please try again.']];
    for (const [id, errorCode, text] of responses) {
        await create('AutoResponse', id, { errorCode, text, language: 'en', author: pointer('Author', 'AuthTalent') });
    }

    const packages = [
        { id: 'PkgShapes', packageName: 'Shapes', gif: false, isNew: false, color: '#1e88e5',
            emojis: [['Red square', '#e53935', false], ['Blue disc', '#1e88e5', true],
                ['Green square', '#43a047', false], ['Yellow disc', '#fdd835', true]] },
        { id: 'PkgGems', packageName: 'Gems', productId: 'pack_gems', gif: false, isNew: true, color: '#d81b60',
            emojis: [['Ruby', '#c2185b', true], ['Emerald', '#2e7d32', true], ['Sapphire', '#283593', true]] },
        { id: 'PkgBlinks', packageName: 'Blinks', gif: true, isNew: false, color: '#fb8c00',
            emojis: [['Orange blink', ['#fb8c00', '#ffffff']], ['Cyan blink', ['#00acc1', '#000000']]] },
    ];
    for (let p = 0; p < packages.length; p++) {
        const pk = packages[p], emojis = [];
        for (let e = 0; e < pk.emojis.length; e++) {
            const [name, color, circle] = pk.emojis[e], id = pk.id.replace('Pkg', 'Emo') + (e + 1);
            const image = pk.gif ? await file('emoji.gif', gif(64, color)) : await file('emoji.png', png(64, 64, color, circle));
            await create('Emoji', id, { name, image, orderNumberIndex: e + 1, reportedCount: 0 });
            emojis.push(pointer('Emoji', id));
        }
        await create('Package', pk.id, { packageName: pk.packageName, platform: 'android', productId: pk.productId,
            isPackageGIF: pk.gif, isVisible: true, isNew: pk.isNew, orderNumberIndex: p + 1, emojis,
            image: await file('package.png', png(128, 128, pk.color, true)),
            tabIconActive: await file('tab.png', png(64, 64, pk.color, true)),
            tabIconInactive: await file('tab_off.png', png(64, 64, '#9e9e9e', true)) });
        await create('Banner', pk.id.replace('Pkg', 'Ban'), { package: pointer('Package', pk.id), isVisible: true,
            orderNumberIndex: p + 1, image: await file('banner.png', png(640, 240, pk.color, false)) });
    }

    const payments = [['Pay1', 'questionpack1', '1 question', 'Ask one question', false],
        ['Pay3', 'questionpack3', '3 questions', 'The popular choice', true],
        ['Pay10', 'questionpack10', '10 questions', 'The best price per question', false]];
    for (let i = 0; i < payments.length; i++) {
        const [id, productIdAndroid, title, subTitle, highlighted] = payments[i];
        await create('Payment', id, { productIdAndroid, title, subTitle, highlighted, orderNumberIndex: i + 1 });
    }

    const apps = [['AppStyle', 'Style Talent', 'Fashion tips every day', 'style', '#6d4c41', true],
        ['AppMusic', 'Music Talent', 'Songs and backstage news', 'music', '#3949ab', true],
        ['AppHidden', 'Hidden Talent', 'Not shown in the app', 'hidden', '#757575', false]];
    for (let i = 0; i < apps.length; i++) {
        const [id, title, subTitle, urlScheme, color, isVisible] = apps[i];
        await create('VendorApps', id, { title, subTitle, urlScheme, isVisible, buttonTitle: 'Get',
            chatButtonTitle: 'Chat', orderNumberIndex: i + 1, image: await file('app.png', png(128, 128, color, false)) });
    }
}

seed().then(() => console.log('seeded'), e => { console.error(e.message); process.exit(1); });
