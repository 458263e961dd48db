// Local Parse server for the app (stand-in for its hosted Parse backend): parse-server on
// 127.0.0.1:1337/parse with the private PostgreSQL cluster that stubs/start.sh runs on port 55432.
// Files go to stubs/run/files (FSFilesAdapter writes relative to the working directory).
const path = require('path');
const fs = require('fs');

// before parse-server loads: its default logger writes to ./logs
const run = path.join(__dirname, '..', 'run');
fs.mkdirSync(run, { recursive: true });
process.chdir(run);

const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const url = 'http://127.0.0.1:1337/parse';
ParseServer.startApp({
    appId: 'bantz',
    clientKey: 'bantz-client-key',
    masterKey: 'bantz-master-key',
    masterKeyIps: ['127.0.0.1', '::1'],
    databaseURI: 'postgres://parse:parse@127.0.0.1:55432/bantz',
    filesAdapter: new FSFilesAdapter(),
    fileUpload: { enableForPublic: true, allowedFileUrlDomains: ['127.0.0.1'] },
    allowCustomObjectId: true, // lets the seed use fixed object ids
    serverURL: url,
    publicServerURL: url,
    host: '127.0.0.1',
    port: 1337,
    mountPath: '/parse',
});
